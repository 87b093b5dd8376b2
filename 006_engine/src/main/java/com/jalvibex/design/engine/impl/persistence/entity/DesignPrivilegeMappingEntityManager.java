/*
 * Declares lookups of a single privilege mapping by user or by group, a combined lookup across one
 * user and many groups, and a bulk delete by user.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * Privileges granted to users and groups.
 */
public interface DesignPrivilegeMappingEntityManager extends EntityManager<DesignPrivilegeMappingEntity> {

    DesignPrivilegeMappingEntity findByUserAndPrivilege(String userId, String privilegeName);

    DesignPrivilegeMappingEntity findByGroupAndPrivilege(String groupId, String privilegeName);

    List<DesignPrivilegeMappingEntity> findPrivilegeMappingsForUserOrGroups(String userId, Collection<String> groupIds);

    void deletePrivilegeMappingsByUserId(String userId);
}
