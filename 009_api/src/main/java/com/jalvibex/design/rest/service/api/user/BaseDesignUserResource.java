/*
 * Supplies user REST resources with an access check and with helpers that turn a DesignUser into a
 * UserResponse, optionally deriving admin and form-component-developer flags from a privilege
 * list.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.security.api.DesignSecurityScope;

import java.util.Collection;

import org.flowable.common.engine.api.FlowableForbiddenException;

public class BaseDesignUserResource {

    protected void validateUserManagementAccess(DesignSecurityScope securityScope) {
        // Admin rights alone suffice; otherwise the access-userManagement authority is required,
        // and having neither leads to FlowableForbiddenException.
        if (!securityScope.hasAdminRights() && !securityScope.hasAuthority("access-userManagement")) {
            throw new FlowableForbiddenException("No access to design users");
        }
    }

    protected UserResponse mapUserToUserResponse(DesignUser user) {
        UserResponse response = new UserResponse();

        response.setId(user.getId());
        response.setFirstName(user.getFirstName());
        response.setLastName(user.getLastName());
        response.setDisplayName(user.getDisplayName());
        response.setEmail(user.getEmail());
        response.setTenantId(user.getTenantId());

        return response;
    }

    protected UserResponse mapUserToUserResponse(DesignUser user, Collection<String> privileges) {
        UserResponse response = mapUserToUserResponse(user);

        // For example, privileges [access-admin] set both admin and developer to true, while
        // [formComponentDeveloper] gives admin false and developer true; privileges must be
        // non-null.
        boolean admin = privileges.contains("admin") || privileges.contains("access-admin");
        boolean featureDeveloper = admin || privileges.contains("formComponentDeveloper");

        response.setAdmin(admin);
        response.setFormComponentDeveloper(featureDeveloper);

        return response;
    }

}
