/*
 * Creates a new workspace under an existing tenant. The constructor checks the tenant id and key
 * and sets the defaults: private visibility and the app package type. The fluent setters change
 * the name, description, visibility and allowed package type. save passes the builder itself to
 * the command executor. Its execute checks that the tenant exists and that no workspace in that
 * tenant already has the key, then fills in a new entity and inserts it. The fields are read only
 * when execute runs, so every setter must be called before save.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Tenant;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntity;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.KeyUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class WorkspaceBuilderImpl implements WorkspaceBuilder, Command<WorkspaceEntity> {
    
    protected final String tenantId;
    protected final String workspaceKey;
    protected final CommandExecutor commandExecutor;
    
    protected String name;
    protected String description;
    protected String visibility;
    protected PackageType allowedPackageType;
    
    public WorkspaceBuilderImpl(String tenantId, String workspaceKey, CommandExecutor commandExecutor) {
        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId is empty");
        }
        if (StringUtils.isEmpty(workspaceKey)) {
            throw new FlowableIllegalArgumentException("workspaceKey is empty");
        }
        // Once the empty checks pass, the key must also pass KeyUtil's format check. A failure
        // throws before any field is assigned, so no builder exists with an invalid key.
        KeyUtil.validateKey(workspaceKey, "workspaceKey");
        
        this.tenantId = tenantId;
        this.workspaceKey = workspaceKey;
        this.commandExecutor = commandExecutor;
        
        // These are the defaults. A workspace saved without publicSpace or allowedPackageType
        // calls is private and allows the app package type.
        this.visibility = "private";
        this.allowedPackageType = PackageType.app;
    }

    @Override
    public WorkspaceBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public WorkspaceBuilder description(String description) {
        this.description = description;
        return this;
    }

    @Override
    public WorkspaceBuilder publicSpace() {
        // Visibility is held as the plain string "public" or "private", and the last call wins.
        // For example, publicSpace followed by privateSpace saves a private workspace.
        visibility = "public";
        return this;
    }
    
    @Override
    public WorkspaceBuilder privateSpace() {
        visibility = "private";
        return this;
    }

    public WorkspaceBuilder allowedPackageType(PackageType allowedPackageType) {
        // Null is refused, so the package type on the stored workspace is always either the app
        // default or a value the caller gave explicitly.
        if (allowedPackageType == null) {
            throw new FlowableIllegalArgumentException("allowedPackageType is null");
        }
        this.allowedPackageType = allowedPackageType;
        return this;
    }

    @Override
    public Workspace save() {
        return commandExecutor.execute(this);
    }

    @Override
    public WorkspaceEntity execute(CommandContext commandContext) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        
        TenantEntityManager tenantEntityManager = engineConfiguration.getEntityManagers().getTenantEntityManager();
        TenantEntity tenantEntity = tenantEntityManager.findById(tenantId);
        // The tenant must already exist; a workspace is never created for an unknown tenant id.
        if (tenantEntity == null) {
            throw new FlowableObjectNotFoundException("Tenant with id " + tenantId + " does not exist", Tenant.class);
        }
        
        WorkspaceEntityManager workspaceEntityManager = engineConfiguration.getEntityManagers().getWorkspaceEntityManager();
        // The duplicate check is scoped to one tenant, so the same key under a different tenant id
        // does not trip it.
        WorkspaceEntity existingEntity = workspaceEntityManager.findByTenantIdAndWorkspaceKey(tenantId, workspaceKey);
        if (existingEntity != null) {
            throw new FlowableIllegalArgumentException("A workspace with key " + workspaceKey + " already exists");
        }
        
        WorkspaceEntity workspaceEntity = workspaceEntityManager.create();
        workspaceEntity.setKey(workspaceKey);
        workspaceEntity.setTenantId(tenantId);
        workspaceEntity.setName(name);
        workspaceEntity.setDescription(description);
        workspaceEntity.setVisibility(visibility);
        workspaceEntity.setAllowedPackageType(allowedPackageType);
        
        // The user id is whatever Authentication holds for the current thread when the command
        // runs.
        workspaceEntity.setCreatedAt(engineConfiguration.getClock().getCurrentTime());
        workspaceEntity.setCreatedBy(Authentication.getAuthenticatedUserId());
        // The updated values are copied from the entity instead of reading the clock again, so a
        // new workspace always has identical created and updated stamps.
        workspaceEntity.setUpdatedAt(workspaceEntity.getCreatedAt());
        workspaceEntity.setUpdatedBy(workspaceEntity.getCreatedBy());
        
        // This insert is the only write. Any exception thrown above leaves nothing stored for this
        // save.
        workspaceEntityManager.insert(workspaceEntity);
        
        return workspaceEntity;
    }

    
}
