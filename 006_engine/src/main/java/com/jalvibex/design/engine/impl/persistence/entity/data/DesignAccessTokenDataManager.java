/*
 * Persistence contract for design access tokens: a token query object drives both list and count
 * reads, and tokens can be deleted in bulk for one user or for a whole tenant.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.idm.DesignAccessToken;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenQuery;
import com.jalvibex.design.engine.impl.persistence.entity.DesignAccessTokenEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface DesignAccessTokenDataManager extends DataManager<DesignAccessTokenEntity> {
    
    DesignAccessTokenQuery createTokenQuery();
    
    /**
     * Returns API DesignAccessToken values rather than entities.
     */
    List<DesignAccessToken> findTokensByQueryCriteria(DesignAccessTokenQuery tokenQuery);
    
    long findTokenCountByQueryCriteria(DesignAccessTokenQuery tokenQuery);
    
    void deleteTokensByUserId(String userId);
    
    void deleteTokensByTenantId(String tenantId);
}
