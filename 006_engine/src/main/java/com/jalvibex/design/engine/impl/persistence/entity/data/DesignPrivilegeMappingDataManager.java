/*
 * Declares lookups of privilege mappings for a user or for a group, a combined search over a user
 * and several groups, and removal of a user's mappings.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.DesignPrivilegeMappingEntity;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface DesignPrivilegeMappingDataManager extends DataManager<DesignPrivilegeMappingEntity> {
    
    DesignPrivilegeMappingEntity findByUserAndPrivilege(String userId, String privilegeName);
    
    DesignPrivilegeMappingEntity findByGroupAndPrivilege(String groupId, String privilegeName);
    
    /**
     * Collects mappings matching the user or any of the given groups in a single call.
     */
    List<DesignPrivilegeMappingEntity> findPrivilegeMappingsForUserOrGroups(String userId, Collection<String> groupIds);
    
    void deletePrivilegeMappingsByUserId(String userId);

}
