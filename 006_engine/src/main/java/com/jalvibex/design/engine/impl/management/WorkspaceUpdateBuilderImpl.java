/*
 * Applies a partial update to one stored workspace, selected by id, through a fluent builder that
 * is also the command it runs. Setters only record values: workspaceId and key reject empty input
 * at once, while name and description set a flag so that an explicit null still counts as a
 * change. update() hands the builder to the command executor, which calls execute with a command
 * context. There the workspace is loaded, a changed key is checked for uniqueness within the
 * workspace's tenant, flagged fields are applied, and the audit fields are stamped only if
 * something changed.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceUpdateBuilder;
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

public class WorkspaceUpdateBuilderImpl implements WorkspaceUpdateBuilder, Command<Workspace> {

    protected final CommandExecutor commandExecutor;

    protected String workspaceId;

    protected String key;

    protected String name;
    /**
     * Tracks whether name() was called, so that name(null) clears the stored name instead of being
     * skipped.
     */
    protected boolean nameSet;

    protected String description;
    /**
     * Same role as nameSet, for the description.
     */
    protected boolean descriptionSet;

    public WorkspaceUpdateBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public WorkspaceUpdateBuilder workspaceId(String workspaceId) {
        if (StringUtils.isEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("workspaceId is empty");
        }
        this.workspaceId = workspaceId;
        return this;
    }

    @Override
    public WorkspaceUpdateBuilder key(String key) {
        if (StringUtils.isEmpty(key)) {
            throw new FlowableIllegalArgumentException("key is empty");
        }
        // Key format rules are checked when the key is set, so a bad key fails before any command
        // runs.
        KeyUtil.validateKey(key, "key");

        this.key = key;
        return this;
    }

    @Override
    public WorkspaceUpdateBuilder name(String name) {
        this.name = name;
        this.nameSet = true;
        return this;
    }

    @Override
    public WorkspaceUpdateBuilder description(String description) {
        this.description = description;
        this.descriptionSet = true;
        return this;
    }

    @Override
    public Workspace update() {
        // Runs execute below inside the engine's command handling, which supplies the
        // CommandContext and its entity managers.
        return commandExecutor.execute(this);
    }

    @Override
    public Workspace execute(CommandContext commandContext) {
        WorkspaceEntityManager workspaceEntityManager = CommandContextUtil.getWorkspaceEntityManager(commandContext);

        // Checked again here because workspaceId() may never have been called, leaving the field
        // null.
        if (StringUtils.isEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("workspaceId has to be provided");
        }

        WorkspaceEntity workspace = workspaceEntityManager.findById(workspaceId);

        if (workspace == null) {
            throw new FlowableObjectNotFoundException("Workspace with id " + workspaceId + " does not exist", Workspace.class);
        }

        boolean workspaceUpdated = false;

        // A key equal to the current one is skipped, so it neither hits the duplicate check nor
        // counts as an update.
        if (key != null && !key.equals(workspace.getKey())) {

            String tenantId = workspace.getTenantId();
            // Uniqueness is scoped to the workspace's own tenant, so the same key may exist in
            // another tenant.
            WorkspaceEntity existingWorkspace = workspaceEntityManager.findByTenantIdAndWorkspaceKey(tenantId, key);

            if (existingWorkspace != null) {
                throw new FlowableIllegalArgumentException("A workspace with key " + key + " already exists");
            }

            workspace.setKey(key);
            workspaceUpdated = true;
        }

        if (nameSet) {
            workspace.setName(name);
            workspaceUpdated = true;
        }

        if (descriptionSet) {
            workspace.setDescription(description);
            workspaceUpdated = true;
        }

        // If only an unchanged key was given, nothing is stamped and the workspace is returned as
        // loaded.
        if (workspaceUpdated) {
            workspace.setUpdatedAt(commandContext.getClock().getCurrentTime());
            workspace.setUpdatedBy(Authentication.getAuthenticatedUserId());
        }

        return workspace;

    }
}
