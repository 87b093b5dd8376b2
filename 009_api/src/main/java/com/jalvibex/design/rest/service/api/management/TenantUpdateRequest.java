/*
 * Holds only name and description. TenantCreateRequest extends this class, so any field added here
 * also becomes part of the create body.
 */
package com.jalvibex.design.rest.service.api.management;

public class TenantUpdateRequest {

    protected String name;
    protected String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
