/*
 * Backs the privilege mapping operations with the Flowable base entity manager for generic create,
 * insert and delete. Every lookup and the bulk delete pass unchanged to the data manager. No
 * filtering, merging or checks happen in this class, so results for unknown ids or an empty group
 * collection are exactly what the data manager returns.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignPrivilegeMappingDataManager;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

/**
 * Delegates to DesignPrivilegeMappingDataManager.
 */
public class DesignPrivilegeMappingEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, DesignPrivilegeMappingEntity, DesignPrivilegeMappingDataManager>
        implements DesignPrivilegeMappingEntityManager {

    public DesignPrivilegeMappingEntityManagerImpl(DesignEngineConfiguration engineConfiguration, DesignPrivilegeMappingDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public DesignPrivilegeMappingEntity findByUserAndPrivilege(String userId, String privilegeName) {
        return dataManager.findByUserAndPrivilege(userId, privilegeName);
    }

    @Override
    public DesignPrivilegeMappingEntity findByGroupAndPrivilege(String groupId, String privilegeName) {
        return dataManager.findByGroupAndPrivilege(groupId, privilegeName);
    }

    @Override
    public List<DesignPrivilegeMappingEntity> findPrivilegeMappingsForUserOrGroups(String userId, Collection<String> groupIds) {
        // The user id and the group ids are handed over together in one call, and the resulting
        // list is returned as received.
        return dataManager.findPrivilegeMappingsForUserOrGroups(userId, groupIds);
    }

    @Override
    public void deletePrivilegeMappingsByUserId(String userId) {
        dataManager.deletePrivilegeMappingsByUserId(userId);
    }
}
