/*
 * Decides for each model whether locking applies. Package models never lock, and every other model
 * follows the engine-wide locking setting in the configuration.
 */
package com.jalvibex.design.engine.impl.locking;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.Model;

import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class ModelLockingServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements ModelLockingService {

    public ModelLockingServiceImpl(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public boolean isModelLockingEnabled(Model model) {
        if (PackageType.isPackageModel(model)) {
            // Locking is never enabled for package models
            return false;
        }
        // The setting is read from the configuration on each call rather than cached here.
        return configuration.getModelLockingSettings().isEnabled();
    }
}
