/*
 * Records that a user has starred a model by inserting one star row that links the user id to the
 * model id. The user id must be non-empty, and the model is resolved through the inherited
 * findModel. Starring a model that the user has already starred is refused with an error rather
 * than ignored.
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

public class StarModelCmd extends NeedsModelCmd implements Command<Void> {
    
    protected String userId;
    
    public StarModelCmd(String userId, String modelId) {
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
        // The lookup uses the resolved model's id, and the duplicate check below keeps this
        // command from adding a second star for the same user and model.
        ModelStarEntity modelStar = entityManager.findByUserIdModelId(userId, model.getId());
        if (modelStar != null) {
            // The message names the model by type, key, workspace key and tenant rather than by
            // its id.
            throw new FlowableIllegalStateException("Cannot star " + model.getModelType() + " model "
                            + model.getKey() + " from workspace " + model.getWorkspaceKey() 
                            + " in tenant " + model.getTenantId() + " because it is already starred");
        }
        
        // The new star row carries only the user id and the resolved model id.
        ModelStarEntity entity = entityManager.create();
        entity.setUserId(userId);
        entity.setModelId(model.getId());
        entityManager.insert(entity);
        
        return null;
    }

}
