/*
 * Holds one named string value for a user in a tenant, together with the time it was last updated,
 * as a row that Flowable's persistence session inserts, loads and updates. The entity manager
 * creates it with only a name and a value, so the user, tenant and update time are set separately
 * before it is stored. Lookups match it on user, tenant and name together.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Named value stored for a user within a tenant.
 */
public class DesignIdentityInfoEntityImpl extends AbstractEntityNoRevision implements DesignIdentityInfoEntity {

    protected String userId;
    protected String tenantId;
    protected String name;
    protected String value;
    protected Date updateTime;

    @Override
    public Object getPersistentState() {
        // All five fields go into the map that Flowable compares with the one captured at load
        // time. A difference in any of them, such as a new value or a new update time, marks the
        // row for update at flush.
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("userId", userId);
        persistentState.put("tenantId", tenantId);
        persistentState.put("name", name);
        persistentState.put("value", value);
        persistentState.put("updateTime", updateTime);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        // An empty prefix means the generated id is stored unchanged.
        return "";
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
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public Date getUpdateTime() {
        return updateTime;
    }

    @Override
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
