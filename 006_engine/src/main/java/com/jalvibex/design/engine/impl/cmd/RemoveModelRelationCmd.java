package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Removes one parent/child model relation through the ModelRelationSession held by the command
 * context. Both ids must be non-empty and both models must exist. When the parent is a package,
 * its last update time is then set to the context clock's current time, along with the
 * authenticated user id.
 */
public class RemoveModelRelationCmd implements Command<Void> {

    protected String parentModelId;
    protected String childModelId;

    public RemoveModelRelationCmd(String parentModelId, String childModelId) {
        this.parentModelId = parentModelId;
        this.childModelId = childModelId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(parentModelId)) {
            throw new FlowableIllegalArgumentException("parentModelId is empty");
        }

        if (StringUtils.isEmpty(childModelId)) {
            throw new FlowableIllegalArgumentException("childModelId is empty");
        }

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelEntityManager modelEntityManager = engineConfiguration.getEntityManagers().getModelEntityManager();
        // The parent is loaded first, so when both ids are missing, the error names the parent.
        ModelEntity parentModel = modelEntityManager.findById(parentModelId);
        if (parentModel == null) {
            throw new FlowableObjectNotFoundException("parentModel with id " + parentModelId + " does not exist", Model.class);
        }

        ModelEntity childModel = modelEntityManager.findById(childModelId);
        if (childModel == null) {
            throw new FlowableObjectNotFoundException("childModel with id " + childModelId + " does not exist", Model.class);
        }

        // Both loaded entities, not their ids, are handed to the session, which holds the removal
        // logic.
        ModelRelationSession modelRelationSession = commandContext.getSession(ModelRelationSession.class);
        modelRelationSession.removeRelation(parentModel, childModel);
        
        // Only package parents are touched. Removing a child from an ordinary model leaves that
        // model's update time unchanged.
        if (PackageType.isPackageModel(parentModel)) {
            // The time comes from the command context clock rather than the system clock, and the
            // user comes from the Authentication holder.
            modelEntityManager.updateLastUpdateTime(parentModel.getId(), commandContext.getClock().getCurrentTime(), Authentication.getAuthenticatedUserId());
        }

        return null;
    }

}
