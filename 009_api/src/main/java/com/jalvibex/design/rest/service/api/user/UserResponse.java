/*
 * Detailed user representation returned by the user endpoints, extending the base name information
 * with email, tenant and two privilege flags. Because of NON_NULL, any field left null is omitted
 * from the JSON. The flags are Boolean wrappers so that "not set" can be told apart from false.
 */
package com.jalvibex.design.rest.service.api.user;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "The response for a User")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class UserResponse extends UserBaseInformationResponse {

    @ApiModelProperty(value = "The email of the user", example = "john@example.com")
    protected String email;

    @ApiModelProperty(value = "The tenant id of the user", example = "megacorp")
    protected String tenantId;
    
    /**
     * Null means not filled in and therefore absent from the output, which differs from an
     * explicit false.
     */
    @ApiModelProperty(value = "Flag indicating whether the user is an admin. Only fetching a single user")
    protected Boolean admin;

    /**
     * Like the admin flag, it stays out of the JSON unless it was set.
     */
    @ApiModelProperty(value = "Flag indicating whether the user is a form component developer. Only fetching a single user")
    protected Boolean formComponentDeveloper;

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

    public Boolean getAdmin() {
        return admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public Boolean getFormComponentDeveloper() {
        return formComponentDeveloper;
    }

    public void setFormComponentDeveloper(Boolean formComponentDeveloper) {
        this.formComponentDeveloper = formComponentDeveloper;
    }
}
