/*
 * Declares a bulk delete of every token belonging to one user, on top of the generic DataManager
 * operations.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.DesignTokenEntity;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface DesignTokenDataManager extends DataManager<DesignTokenEntity> {
    
    void deleteTokensByUserId(String userId);

}
