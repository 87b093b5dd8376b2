/*
 * Removes a user's star from a model, the inverse of the starring command. It needs a non-empty
 * user id and resolves the model through the inherited findModel. When no star exists for that
 * user and model it fails with an error instead of doing nothing.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelStarEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelStarEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class UnStarModelCmd extends NeedsModelCmd implements Command<Void> {
    
    protected String userId;
    
    public UnStarModelCmd(String userId, String modelId) {
        super(modelId);
        this.userId = userId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }
        
        ModelEntity model = findModel(commandContext);
        
        ModelStarEntityManager entityManager = CommandContextUtil.getModelStarEntityManager(commandContext);
        // The existence check uses the resolved model's id.
        ModelStarEntity modelStar = entityManager.findByUserIdModelId(userId, model.getId());
        if (modelStar == null) {
            throw new FlowableIllegalStateException("Cannot un-star " + model.getModelType() + " model "
                            + model.getKey() + " from workspace " + model.getWorkspaceKey() 
                            + " in tenant " + model.getTenantId() + " because it is not starred");
        }

        // The delete is issued by user id and the command's modelId field, not by passing the star
        // entity that was just found.
        entityManager.deleteByUserIdAndModelId(userId, modelId);
        
        return null;
    }

}
