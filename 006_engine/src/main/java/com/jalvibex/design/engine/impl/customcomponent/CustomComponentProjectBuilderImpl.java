/*
 * Collects the fields of a custom component project through chained setters and persists it as a
 * command. create passes the builder to the CommandExecutor, which calls execute with a
 * CommandContext. execute requires a key and a tenant id and rejects a key already used by a
 * project in the same tenant. It then creates the entity, copies every collected field onto it,
 * stamps the creation date from the engine clock and inserts it. The new entity is returned as the
 * created project.
 */
package com.jalvibex.design.engine.impl.customcomponent;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectBuilder;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class CustomComponentProjectBuilderImpl  implements CustomComponentProjectBuilder, Command<CustomComponentProjectEntity> {

    protected final CommandExecutor commandExecutor;

    protected String key;
    protected String name;
    protected String state;
    /**
     * Both bundle hashes are stored as given; nothing here checks them against stored resources.
     */
    protected String uploadedBundleHash;
    protected String installedBundleHash;
    protected String appKey;
    protected String workspaceKey;
    protected String description;
    /**
     * Required by execute and, together with the key, used for the uniqueness check; it has no
     * default.
     */
    protected String tenantId;

    public CustomComponentProjectBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public CustomComponentProjectBuilder key(String key) {
        this.key = key;
        return this;
    }

    @Override
    public CustomComponentProjectBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public CustomComponentProjectBuilder state(String state) {
        this.state = state;
        return this;
    }

    @Override
    public CustomComponentProjectBuilder uploadedBundleHash(String uploadedBundleHash) {
        this.uploadedBundleHash = uploadedBundleHash;
        return this;
    }

    @Override
    public CustomComponentProjectBuilder installedBundleHash(String installedBundleHash) {
        this.installedBundleHash = installedBundleHash;
        return this;
    }

    @Override
    public CustomComponentProjectBuilder appKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    @Override
    public CustomComponentProjectBuilder workspaceKey(String workspaceKey) {
        this.workspaceKey = workspaceKey;
        return this;
    }

    @Override
    public CustomComponentProjectBuilder description(String description) {
        this.description = description;
        return this;
    }

    @Override
    public CustomComponentProjectBuilder tenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    @Override
    public CustomComponentProject create() {
        // Fields are read only when execute runs, so setters called after create have no effect on
        // the stored project.
        return commandExecutor.execute(this);
    }

    @Override
    public CustomComponentProjectEntity execute(CommandContext commandContext) {
        // Only the key and the tenant id are mandatory; the other fields may stay null.
        if (StringUtils.isEmpty(key)) {
            throw new FlowableIllegalArgumentException("custom component project key has to be provided");
        }
        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("custom component project tenant id has to be provided");
        }

        DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        CustomComponentProjectEntityManager customComponentProjectEntityManager = configuration.getEntityManagers().getCustomComponentProjectEntityManager();
        // Uniqueness is checked per tenant. The same key in another tenant passes, while a second
        // project with key "forms" in the same tenant is rejected, and the message names only the
        // key.
        CustomComponentProjectEntity matchingCustomComponentProject = customComponentProjectEntityManager.findCustomComponentProjectByKeyAndTenantId(key, tenantId);
        if (matchingCustomComponentProject != null) {
            throw new FlowableConflictException("Custom component project with key " + key + " already exists");
        }

        CustomComponentProjectEntity customComponentProject = customComponentProjectEntityManager.create();
        customComponentProject.setKey(key);
        // A null or blank name falls back to the key, so key "forms" with no name is stored with
        // the name "forms".
        customComponentProject.setName(StringUtils.defaultIfBlank(name, key));
        customComponentProject.setState(state);
        customComponentProject.setUploadedBundleHash(uploadedBundleHash);
        customComponentProject.setInstalledBundleHash(installedBundleHash);
        customComponentProject.setAppKey(appKey);
        customComponentProject.setWorkspaceKey(workspaceKey);
        customComponentProject.setDescription(description);
        // The date comes from the command context's clock rather than directly from the system
        // time.
        customComponentProject.setCreateDate(commandContext.getClock().getCurrentTime());
        customComponentProject.setTenantId(tenantId);
        customComponentProjectEntityManager.insert(customComponentProject);

        // Returns the inserted entity itself, which create exposes through the
        // CustomComponentProject interface.
        return customComponentProject;
    }
}
