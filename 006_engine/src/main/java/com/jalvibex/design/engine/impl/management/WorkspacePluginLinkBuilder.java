/*
 * Links a plugin to one workspace by inserting a plugin link entity scoped to that workspace. The
 * caller picks the plugin in one of two ways: by key, optionally pinned with useFixVersion, or by
 * exact id. The setters refuse any mix of the two styles. link passes the builder to the command
 * executor. execute then checks the workspace, resolves the plugin, checks tenant access and makes
 * sure the workspace has no link for the same plugin key before inserting the new link.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.api.plugin.PluginLinkBuilder;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.PluginEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class WorkspacePluginLinkBuilder implements PluginLinkBuilder, Command<Void> {
    
    /**
     * The workspace id is not checked at construction but at the start of execute, so an empty id
     * only fails when link runs.
     */
    protected final String workspaceId;
    protected final CommandExecutor commandExecutor;
    
    protected String pluginKey;
    /**
     * Only the key path reads this flag. A link made by id is always stored as fixed-version.
     */
    protected boolean useFixVersion;
    protected String pluginId;

    public WorkspacePluginLinkBuilder(String workspaceId, CommandExecutor commandExecutor) {
        this.workspaceId = workspaceId;
        this.commandExecutor = commandExecutor;
    }

    @Override
    public PluginLinkBuilder pluginKey(String pluginKey) {
        // Each style setter checks the fields of the other style, so whichever style is set second
        // throws. For example, pluginKey("a") followed by pluginId("b") fails inside pluginId.
        if (this.pluginId != null) {
            throw new FlowableIllegalArgumentException("Cannot combine pluginKey(String) with pluginId(String)");
        }
        if (StringUtils.isEmpty(pluginKey)) {
            throw new FlowableIllegalArgumentException("pluginKey is empty");
        }
        this.pluginKey = pluginKey;
        return this;
    }

    @Override
    public PluginLinkBuilder useFixVersion() {
        if (this.pluginId != null) {
            throw new FlowableIllegalArgumentException("Cannot combine useFixVersion() with pluginId(String)");
        }
        this.useFixVersion = true;
        return this;
    }
    
    @Override
    public PluginLinkBuilder pluginId(String pluginId) {
        if (this.pluginKey != null) {
            throw new FlowableIllegalArgumentException("Cannot combine pluginId(String) with pluginKey(String)");
        }
        if (this.useFixVersion) {
            throw new FlowableIllegalArgumentException("Cannot combine pluginId(String) with useFixVersion()");
        }
        if (StringUtils.isEmpty(pluginId)) {
            throw new FlowableIllegalArgumentException("pluginId is empty");
        }
        this.pluginId = pluginId;
        return this;
    }
    
    @Override
    public void link() {
        this.commandExecutor.execute(this);
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("workspaceId is empty");
        }
        // With neither a key nor an id set there is nothing to resolve, so link fails here before
        // any lookup.
        if (StringUtils.isAllEmpty(pluginKey, pluginId)) {
            throw new FlowableIllegalArgumentException("either pluginKey or pluginId have to be provided");
        }
        
        // The workspace is loaded before the plugin because its tenant id drives both the key
        // lookup and the tenant check on the id path.
        WorkspaceEntityManager workspaceEntityManager = CommandContextUtil.getWorkspaceEntityManager(commandContext);
        WorkspaceEntity workspace = workspaceEntityManager.findById(workspaceId);
        if (workspace == null) {
            throw new FlowableObjectNotFoundException("Workspace with id " + workspaceId + " does not exist", Workspace.class);
        }
        
        PluginEntityManager pluginEntityManager = CommandContextUtil.getPluginEntityManager(commandContext);
        PluginLinkEntityManager pluginLinkEntityManager = CommandContextUtil.getDesignEngineConfiguration(
                        commandContext).getEntityManagers().getPluginLinkEntityManager();
        // The link entity is created before the plugin is resolved so that each branch can set its
        // own fixed-version flag on it directly.
        PluginLinkEntity linkEntity = pluginLinkEntityManager.create();
        PluginEntity plugin;
        // The id branch loads that exact plugin. The key branch below instead finds the latest
        // plugin for the key within the workspace's tenant.
        if (StringUtils.isNotEmpty(pluginId)) {
            plugin = pluginEntityManager.findById(pluginId);
            if (plugin == null) {
                throw new FlowableObjectNotFoundException("Plugin with id " + pluginId + " does not exist", Plugin.class);
            }
            
            // A plugin loaded by id may belong to any tenant. It is accepted only if it is global
            // or shares the workspace's tenant. For example, a non-global plugin of tenant "b"
            // linked to a workspace of tenant "a" is forbidden.
            if (!plugin.isGlobal() && !Objects.equals(plugin.getTenantId(), workspace.getTenantId())) {
                throw new FlowableForbiddenException("Cannot link with a plugin from a different tenant");
            }
            
            // Linking by a specific id pins that exact plugin version, whatever useFixVersion
            // says.
            linkEntity.setUseFixVersion(true);
        } else {
            String tenantId = workspace.getTenantId();
            // This lookup is already limited to the workspace's tenant, so the key path needs no
            // separate tenant check.
            plugin = pluginEntityManager.findLatestPluginForTenantByKey(tenantId, pluginKey);
            if (plugin == null) {
                throw new FlowableObjectNotFoundException("Plugin with key " + pluginKey + " does not exist for tenant " + tenantId, Plugin.class);
            }
            
            linkEntity.setUseFixVersion(useFixVersion);
        }
        
        // Duplicates are found by plugin key, not by id. A workspace therefore cannot hold two
        // links for the same key, whether one is fixed and one follows the latest version or both
        // point to different ids.
        PluginLinkEntity existingEntity = pluginLinkEntityManager.findPluginLinkForPluginKeyAndScope(plugin.getKey(), workspace.getId(), 
                        "workspace");
        if (existingEntity != null) {
            throw new FlowableConflictException("Plugin with key " + plugin.getKey() + " "
                            + "is already linked with workspace " + workspace.getKey() + " in tenant " + workspace.getTenantId());
        }
        
        // The key and id are taken from the resolved plugin, so a link made by key still records
        // the concrete plugin id that was latest when link ran.
        linkEntity.setPluginKey(plugin.getKey());
        linkEntity.setPluginId(plugin.getId());
        linkEntity.setTenantId(workspace.getTenantId());
        linkEntity.setScopeId(workspace.getId());
        // The scope type must match the "workspace" string used in the duplicate lookup above, or
        // existing links would not be found there.
        linkEntity.setScopeType("workspace");
        
        pluginLinkEntityManager.insert(linkEntity);
        
        return null;
    }

}
