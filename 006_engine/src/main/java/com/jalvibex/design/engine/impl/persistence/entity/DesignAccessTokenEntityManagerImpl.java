/*
 * Implements the access token entity manager with one-line forwards to the data manager inherited
 * from AbstractEngineEntityManager, and results come back unchanged. Generic insert, update and
 * delete also come from that base class.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignAccessToken;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignAccessTokenDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

/**
 * Delegates to DesignAccessTokenDataManager.
 */
public class DesignAccessTokenEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, DesignAccessTokenEntity, DesignAccessTokenDataManager>
        implements DesignAccessTokenEntityManager {

    public DesignAccessTokenEntityManagerImpl(DesignEngineConfiguration engineConfiguration, DesignAccessTokenDataManager dataManager) {
        // Hands both arguments to the base class, which keeps the data manager in the dataManager
        // field used below.
        super(engineConfiguration, dataManager);
    }

    @Override
    public DesignAccessTokenQuery createTokenQuery() {
        return dataManager.createTokenQuery();
    }

    @Override
    public List<DesignAccessToken> findTokensByQueryCriteria(DesignAccessTokenQuery tokenQuery) {
        return dataManager.findTokensByQueryCriteria(tokenQuery);
    }

    @Override
    public long findTokenCountByQueryCriteria(DesignAccessTokenQuery tokenQuery) {
        return dataManager.findTokenCountByQueryCriteria(tokenQuery);
    }

    @Override
    public void deleteTokensByUserId(String userId) {
        dataManager.deleteTokensByUserId(userId);
    }

    @Override
    public void deleteTokensByTenantId(String tenantId) {
        dataManager.deleteTokensByTenantId(tenantId);
    }
}
