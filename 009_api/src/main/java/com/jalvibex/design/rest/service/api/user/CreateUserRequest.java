/*
 * Mutable request bean with everything needed to create a user: login id, password, name parts,
 * display name, email, tenant and two privilege flags. Strings are stored as given and stay null
 * until set.
 */
package com.jalvibex.design.rest.service.api.user;

public class CreateUserRequest {

    protected String id;
    /**
     * The password is held here as a plain string; no hashing happens in this bean.
     */
    protected String password;
    protected String firstName;
    protected String lastName;
    protected String displayName;
    protected String email;
    /**
     * Null when unset; this bean applies no default tenant.
     */
    protected String tenantId;
    /**
     * Primitive flags, so a request that omits them creates a user without either privilege rather
     * than leaving the choice open.
     */
    protected boolean admin;
    protected boolean formComponentDeveloper;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isFormComponentDeveloper() {
        return formComponentDeveloper;
    }

    public void setFormComponentDeveloper(boolean formComponentDeveloper) {
        this.formComponentDeveloper = formComponentDeveloper;
    }
}
