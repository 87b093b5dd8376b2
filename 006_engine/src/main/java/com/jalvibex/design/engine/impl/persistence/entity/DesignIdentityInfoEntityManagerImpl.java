/*
 * Implements the identity info operations on the Flowable base entity manager, which supplies the
 * generic create, insert, find and delete. Each lookup and bulk delete goes straight to the data
 * manager, and only create and updateWithValue touch the entity itself.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignIdentityInfoDataManager;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

/**
 * Delegates to DesignIdentityInfoDataManager.
 */
public class DesignIdentityInfoEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, DesignIdentityInfoEntity, DesignIdentityInfoDataManager>
        implements DesignIdentityInfoEntityManager {

    public DesignIdentityInfoEntityManagerImpl(DesignEngineConfiguration engineConfiguration, DesignIdentityInfoDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public DesignIdentityInfoEntity create(String name, String value) {
        DesignIdentityInfoEntity identityInfo = create();
        identityInfo.setName(name);
        identityInfo.setValue(value);
        return identityInfo;
    }

    @Override
    public void updateWithValue(DesignIdentityInfoEntity identityInfo, String value) {
        // Only the field changes here. Because value is part of the persistent state, the new
        // value is written when the session flushes an entity it tracks; nothing is written for an
        // entity that was never inserted or loaded.
        identityInfo.setValue(value);
    }

    @Override
    public DesignIdentityInfoEntity findIdentityInfoByUserIdTenantIdAndName(String userId, String tenantId, String name) {
        return dataManager.findIdentityInfoByUserIdTenantIdAndName(userId, tenantId, name);
    }

    @Override
    public void deleteByUserId(String userId) {
        dataManager.deleteByUserId(userId);
    }

    @Override
    public void deleteByTenantId(String tenantId) {
        dataManager.deleteByTenantId(tenantId);
    }
}
