/*
 * Clears the lock on a model. Without force, the caller must pass the user id that holds the lock.
 * With force, any user id, even an empty one, is accepted, and the lock is released whoever holds
 * it. An unknown model and a model that is not locked are errors in both modes.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class UnlockModelCmd implements Command<Void> {

    protected String modelId;
    protected String userId;
    protected boolean forceUnlock;

    public UnlockModelCmd(String modelId, String userId, boolean forceUnlock) {
        this.modelId = modelId;
        this.userId = userId;
        this.forceUnlock = forceUnlock;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }

        // An empty user id is an error only in normal mode, because a forced unlock skips the
        // owner check and so needs no user.
        if (StringUtils.isEmpty(userId) && !forceUnlock) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }

        ModelEntityManager entityManager = CommandContextUtil.getModelEntityManager(commandContext);
        ModelEntity model = entityManager.findById(modelId);
        if (model == null) {
            throw new FlowableObjectNotFoundException("Model with id " + modelId + " does not exist", Model.class);
        }
        
        // A null lockedBy marks the model as unlocked, so unlocking twice fails instead of passing
        // silently.
        if (model.getLockedBy() == null) {
            throw new FlowableForbiddenException("Unable to unlock " + model.getModelType() + " model "
                    + model.getName() + " as it is already unlocked");
        }

        // Example: a model locked by u1 can be unlocked by u1, or by anyone with forceUnlock true,
        // while u2 without force gets a forbidden error.
        if (!forceUnlock) {
            if (!model.getLockedBy().equals(userId)) {
                throw new FlowableForbiddenException("Unable to unlock " + model.getModelType() + " model "
                        + model.getName() + " as it is already locked by another user");
            }
        }
        
        // Clearing the lock itself is left to the entity manager once every check has passed.
        entityManager.unlockModel(model);

        return null;
    }

}
