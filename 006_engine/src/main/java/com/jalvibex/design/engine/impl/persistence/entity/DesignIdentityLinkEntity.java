package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.management.DesignIdentityLink;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Grants a user or group a type of access (such as owner or modeler) to a scope, which is a model
 * or a workspace. Kept as a concrete class: the statements and the flush order use this name.
 */
public class DesignIdentityLinkEntity extends AbstractEntityNoRevision implements DesignIdentityLink {

    protected String type;
    protected String userId;
    protected String groupId;
    protected String scopeId;
    protected String scopeType;

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("type", type);
        persistentState.put("userId", userId);
        persistentState.put("groupId", groupId);
        persistentState.put("scopeId", scopeId);
        persistentState.put("scopeType", scopeType);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String getScopeId() {
        return scopeId;
    }

    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    @Override
    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }
}
