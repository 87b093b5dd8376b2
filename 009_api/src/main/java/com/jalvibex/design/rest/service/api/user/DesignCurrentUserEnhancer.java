/*
 * Mutates an already resolved current-user response; every enhancer runs in order.
 */
package com.jalvibex.design.rest.service.api.user;

import java.security.Principal;

public interface DesignCurrentUserEnhancer {

    void enhanceCurrentUser(DesignCurrentUserResponse currentUserResponse, Principal principal);

}
