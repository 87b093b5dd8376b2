/*
 * Mutable response bean describing a stored tag by id, name and tenant id; each setter stores its
 * value as given and each field starts null.
 */
package com.jalvibex.design.rest.service.api.model.tags;

public class ModelTagResponse {

    protected String id;
    protected String name;
    protected String tenantId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
