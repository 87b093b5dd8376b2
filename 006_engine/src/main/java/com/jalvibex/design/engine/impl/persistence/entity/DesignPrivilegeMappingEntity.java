package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * Grants a privilege to either a user or a group.
 */
public interface DesignPrivilegeMappingEntity extends Entity {

    String getPrivilege();

    void setPrivilege(String privilege);

    String getUserId();

    void setUserId(String userId);

    String getGroupId();

    void setGroupId(String groupId);
}
