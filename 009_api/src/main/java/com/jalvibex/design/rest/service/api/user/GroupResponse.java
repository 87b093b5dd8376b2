/*
 * Mutable response bean describing a group by key, name, type and tenant id; the four strings are
 * null until set and stored without checks.
 */
package com.jalvibex.design.rest.service.api.user;

public class GroupResponse {

    protected String key;
    protected String name;
    protected String type;
    protected String tenantId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
