/*
 * Declares reading every design property and inserting a name-value property directly, beyond the
 * generic entity operations.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.DesignPropertyEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface DesignPropertyDataManager extends DataManager<DesignPropertyEntity> {
    
    List<DesignPropertyEntity> findAll();
    
    void directInsertProperty(String name, String value);
    
}
