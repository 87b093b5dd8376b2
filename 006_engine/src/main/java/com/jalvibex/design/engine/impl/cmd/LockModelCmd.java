/*
 * Locks a model for a user so it can be edited, and returns the model entity. After validating
 * both ids and loading the model, the command takes a free lock through the model entity manager,
 * accepts a lock the same user already holds, or fails with a conflict.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class LockModelCmd implements Command<Model> {

    protected String modelId;
    protected String userId;

    public LockModelCmd(String modelId, String userId) {
        this.modelId = modelId;
        this.userId = userId;
    }

    @Override
    public Model execute(CommandContext commandContext) {

        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }

        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }

        ModelEntityManager modelEntityManager = CommandContextUtil.getModelEntityManager(commandContext);
        ModelEntity modelEntity = modelEntityManager.findById(modelId);
        if (modelEntity == null) {
            throw new FlowableObjectNotFoundException("Model with id " + modelId + " does not exist", Model.class);
        }

        boolean lockAcquired = false;
        // A free model is locked with the current clock time; lockModel reports whether it
        // succeeded, and false leads to the conflict below.
        if (modelEntity.getLockedBy() == null) {
            lockAcquired = modelEntityManager.lockModel(modelEntity, userId, commandContext.getClock().getCurrentTime());
        } else if (userId.equals(modelEntity.getLockedBy())) {
            lockAcquired = true;
        }

        // Reached when another user holds the lock or when lockModel returned false.
        if (!lockAcquired) {
            throw new FlowableConflictException("Could not acquire a lock on the model");
        }

        return modelEntity;
    }
}
