/*
 * Applies and checks model locks, and each step runs only when the locking service enables locking
 * for that model. A newly created model can be locked to its creator when auto-lock on create is
 * also set. Saving needs the caller to hold the lock, while an import that overwrites a model is
 * refused only when another user holds it. Refusals throw FlowableForbiddenException and change
 * nothing.
 */
package com.jalvibex.design.engine.impl.util;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.locking.ModelLockingService;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;

import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class ModelLockingUtil {

    /**
     * Gets the engine configuration from the command context and hands over to the overload below.
     */
    public static void lockIfAutoLockOnCreateIsEnabled(ModelEntity model, CommandContext commandContext) {
        lockIfAutoLockOnCreateIsEnabled(model, CommandContextUtil.getDesignEngineConfiguration(commandContext));
    }

    public static void lockIfAutoLockOnCreateIsEnabled(ModelEntity model, DesignEngineConfiguration designEngineConfiguration) {
        if (designEngineConfiguration.getModelLockingService().isModelLockingEnabled(model)
                && designEngineConfiguration.getModelLockingSettings().isAutoLockOnCreate()) {
            // A model with no creator stays unlocked, and the lock time is the creation time, not
            // the current time.
            if (model.getCreatedBy() != null) {
                model.setLockedBy(model.getCreatedBy());
                model.setLockedAt(model.getCreated());
            }
        }
    }
    
    public static void validatePermissionForModelSave(ModelEntity model, String userId, DesignEngineConfiguration designEngineConfiguration) {
        ModelLockingService modelLockingService = designEngineConfiguration.getModelLockingService();
        if (modelLockingService.isModelLockingEnabled(model)) {
            if (model.getLockedBy() == null) {
                throw new FlowableForbiddenException(model.getModelType() + " model "+ model.getName() +" has to be locked before it can be saved");
            }

            // A null userId never matches a set lock, so it is refused as well.
            if (!model.getLockedBy().equals(userId)) {
                throw new FlowableForbiddenException("User does not hold the lock on the " + model.getName() + " " + model.getModelType() + " model");
            }
        }
    }

    public static void validatePermissionForModelImportOverwrite(ModelEntity model, String userId, DesignEngineConfiguration designEngineConfiguration) {
        ModelLockingService modelLockingService = designEngineConfiguration.getModelLockingService();
        if (modelLockingService.isModelLockingEnabled(model)) {
            String lockingUser = model.getLockedBy();
            // Unlike a save, an unlocked model may be overwritten, and only a lock held by someone
            // else (or any lock when userId is null) stops the import.
            if (lockingUser != null && !lockingUser.equals(userId)) {
                throw new FlowableForbiddenException("User does not hold the lock on the " + model.getName() + " " + model.getModelType() + " model");
            }
        }
    }
}
