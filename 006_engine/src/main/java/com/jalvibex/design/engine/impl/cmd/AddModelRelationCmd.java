package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Add a relation between a parent model and a child model
 *
 */
public class AddModelRelationCmd implements Command<Void> {

    protected String parentModelId;
    protected String childModelId;

    public AddModelRelationCmd(String parentModelId, String childModelId) {
        this.parentModelId = parentModelId;
        this.childModelId = childModelId;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        // Both ids are checked before any lookup, so bad input fails without touching the store.
        if (StringUtils.isEmpty(parentModelId)) {
            throw new FlowableIllegalArgumentException("parentModelId is empty");
        }
        if (StringUtils.isEmpty(childModelId)) {
            throw new FlowableIllegalArgumentException("childModelId is empty");
        }

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

        ModelEntityManager modelEntityManager = engineConfiguration.getEntityManagers().getModelEntityManager();
        ModelEntity parentModel = modelEntityManager.findById(parentModelId);
        if (parentModel == null) {
            throw new FlowableObjectNotFoundException("parentModel with id " + parentModelId + " does not exist", Model.class);
        }

        ModelEntity childModel = modelEntityManager.findById(childModelId);
        if (childModel == null) {
            throw new FlowableObjectNotFoundException("childModel with id " + childModelId + " does not exist", Model.class);
        }

        // The child must be in the parent's workspace, or in the shared or system workspace of the
        // parent's workspace. The system workspace is only looked up when the shared one does not
        // match. Objects.equals lets two models with null workspace ids count as the same
        // workspace.
        if (!Objects.equals(parentModel.getWorkspaceId(), childModel.getWorkspaceId())) {
            Workspace sharedWorkspace = engineConfiguration.getSharedWorkspaceProvider().findSharedWorkspaceForWorkspaceId(parentModel.getWorkspaceId());
            if (sharedWorkspace == null || !Objects.equals(sharedWorkspace.getId(), childModel.getWorkspaceId())) {
                Workspace systemWorkspace = engineConfiguration.getSystemWorkspaceProvider().findSystemWorkspaceForWorkspaceId(parentModel.getWorkspaceId());
                if (systemWorkspace == null || !Objects.equals(systemWorkspace.getId(), childModel.getWorkspaceId())) {
                    throw new FlowableForbiddenException("Cannot link two models from different workspaces");
                }
            }
        }

        // The relation is created through the session, not through the model entity manager.
        ModelRelationSession modelRelationSession = commandContext.getSession(ModelRelationSession.class);
        modelRelationSession.createRelation(parentModel, childModel);

        // Only package parents have their last update time and user bumped. The current time comes
        // from the command context's clock.
        if (PackageType.isPackageModel(parentModel)) {
            modelEntityManager.updateLastUpdateTime(parentModel.getId(), commandContext.getClock().getCurrentTime(), Authentication.getAuthenticatedUserId());
        }

        return null;
    }
}
