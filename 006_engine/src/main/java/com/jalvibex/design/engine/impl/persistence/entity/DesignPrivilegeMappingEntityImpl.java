/*
 * Stores one privilege name granted to a user id or a group id, as a row that Flowable inserts,
 * loads and compares for updates.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Privilege granted to a user or to a group.
 */
public class DesignPrivilegeMappingEntityImpl extends AbstractEntityNoRevision implements DesignPrivilegeMappingEntity {

    protected String privilege;
    protected String userId;
    protected String groupId;

    @Override
    public Object getPersistentState() {
        // The privilege, user and group all go into the state Flowable compares at flush, so
        // reassigning any one of them marks the row for update.
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("privilege", privilege);
        persistentState.put("userId", userId);
        persistentState.put("groupId", groupId);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        // With an empty prefix, the generated id is stored as it is.
        return "";
    }

    @Override
    public String getPrivilege() {
        return privilege;
    }

    @Override
    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
