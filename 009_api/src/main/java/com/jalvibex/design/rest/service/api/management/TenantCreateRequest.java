/*
 * Request body for creating a tenant. It inherits name and description from TenantUpdateRequest
 * and adds the tenant id plus a set of admin user fields. It only holds values and applies no
 * checks of its own.
 */
package com.jalvibex.design.rest.service.api.management;

/**
 * Creates a tenant; when adminUser and adminPassword are given, an admin user of the tenant is created too.
 */
public class TenantCreateRequest extends TenantUpdateRequest {

    /**
     * This field exists only here, not in TenantUpdateRequest, so the inherited update body has no
     * id field.
     */
    protected String id;
    protected String adminUser;
    /**
     * Held as a plain String exactly as it was set; nothing in this class transforms it.
     */
    protected String adminPassword;
    /**
     * Each admin detail is independent of the others and stays null unless its setter is called.
     */
    protected String adminFirstName;
    protected String adminLastName;
    protected String adminDisplayName;
    protected String adminEmail;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAdminUser() {
        return adminUser;
    }

    public void setAdminUser(String adminUser) {
        this.adminUser = adminUser;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getAdminFirstName() {
        return adminFirstName;
    }

    public void setAdminFirstName(String adminFirstName) {
        this.adminFirstName = adminFirstName;
    }

    public String getAdminLastName() {
        return adminLastName;
    }

    public void setAdminLastName(String adminLastName) {
        this.adminLastName = adminLastName;
    }

    public String getAdminDisplayName() {
        return adminDisplayName;
    }

    public void setAdminDisplayName(String adminDisplayName) {
        this.adminDisplayName = adminDisplayName;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    public void setAdminEmail(String adminEmail) {
        this.adminEmail = adminEmail;
    }
}
