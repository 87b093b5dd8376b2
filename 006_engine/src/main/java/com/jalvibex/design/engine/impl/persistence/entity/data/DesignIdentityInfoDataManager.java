/*
 * Declares lookups and bulk deletes for identity info entities keyed by user, tenant and name,
 * beyond the generic DataManager operations.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityInfoEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface DesignIdentityInfoDataManager extends DataManager<DesignIdentityInfoEntity> {
    
    List<DesignIdentityInfoEntity> findIdentityInfoByUserId(String userId);
    
    /**
     * Narrows the lookup to a single entity by combining user, tenant and name, unlike the list
     * lookup above, which uses the user alone.
     */
    DesignIdentityInfoEntity findIdentityInfoByUserIdTenantIdAndName(String userId, String tenantId, String name);
    
    void deleteByUserId(String userId);
    
    void deleteByUserIdAndTenantId(String userId, String tenantId);
    
    void deleteByTenantId(String tenantId);
    
}
