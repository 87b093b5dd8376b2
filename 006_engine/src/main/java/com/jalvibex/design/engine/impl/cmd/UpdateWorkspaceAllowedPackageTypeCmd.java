/*
 * Changes which package type a workspace allows, as an engine command run inside a CommandContext.
 * The constructor stores the workspace id and the new type. execute validates both, loads the
 * workspace and rejects a change to the type it already has. It also refuses the change while the
 * workspace still holds models of its current type. Only when every check passes are the type and
 * the audit fields written to the loaded entity.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class UpdateWorkspaceAllowedPackageTypeCmd implements Command<Void> {

    protected String workspaceId;
    protected PackageType newAllowedPackageType;

    public UpdateWorkspaceAllowedPackageTypeCmd(String workspaceId, PackageType newAllowedPackageType) {
        this.workspaceId = workspaceId;
        this.newAllowedPackageType = newAllowedPackageType;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        // Inputs are checked before any lookup, so an empty id or a null type fails with an
        // argument error rather than a not-found error.
        if (StringUtils.isEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("workspaceId is empty");
        }
        if (newAllowedPackageType == null) {
            throw new FlowableIllegalArgumentException("newAllowedPackageType is null");
        }

        WorkspaceEntityManager workspaceEntityManager = CommandContextUtil.getWorkspaceEntityManager(commandContext);
        WorkspaceEntity workspace = workspaceEntityManager.findById(workspaceId);

        if (workspace == null) {
            throw new FlowableObjectNotFoundException("Workspace with id " + workspaceId + " does not exist");
        }

        PackageType currentAllowedPackageType = workspace.getAllowedPackageType();
        // An update to the type the workspace already has is rejected as redundant, so the audit
        // fields are never rewritten without a real change.
        if (newAllowedPackageType.equals(currentAllowedPackageType)) {
            throw new FlowableIllegalArgumentException("Workspace already has " + newAllowedPackageType + " allowed package type");
        }

        // Counts the models in this workspace whose model type is the one derived from the current
        // package type. For example, 3 such models block the switch and 0 lets it proceed; models
        // of other types are not counted.
        long amountOfPackageModels = CommandContextUtil.getModelEntityManager(commandContext).createModelQuery()
                .workspaceId(workspaceId)
                .modelType(currentAllowedPackageType.modelType())
                .count();

        if (amountOfPackageModels > 0) {
            throw new FlowableForbiddenException("Not allowed to update allowed package type for workspace with id " + workspaceId
                    + " as it already contains " + currentAllowedPackageType + " packages");
        }

        // The entity returned by findById is changed in place and no update call follows.
        // updatedBy takes whatever user id Authentication holds for the current thread.
        workspace.setAllowedPackageType(newAllowedPackageType);
        workspace.setUpdatedAt(commandContext.getClock().getCurrentTime());
        workspace.setUpdatedBy(Authentication.getAuthenticatedUserId());

        return null;
    }
}
