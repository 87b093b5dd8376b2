/*
 * Uses the Flowable base manager for generic token handling and forwards deletion by user straight
 * to the data manager.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignTokenDataManager;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

/**
 * Delegates to DesignTokenDataManager.
 */
public class DesignTokenEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, DesignTokenEntity, DesignTokenDataManager>
        implements DesignTokenEntityManager {

    public DesignTokenEntityManagerImpl(DesignEngineConfiguration engineConfiguration, DesignTokenDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public void deleteTokensByUserId(String userId) {
        // A single data manager call handles all of the user's tokens, and nothing is loaded here
        // first.
        dataManager.deleteTokensByUserId(userId);
    }
}
