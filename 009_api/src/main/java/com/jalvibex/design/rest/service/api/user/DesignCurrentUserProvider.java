/*
 * Resolves the current user; the first supporting provider that returns non-null wins.
 */
package com.jalvibex.design.rest.service.api.user;

import java.security.Principal;

public interface DesignCurrentUserProvider {

    boolean supports(Principal principal);

    DesignCurrentUserResponse getCurrentUser(Principal principal);

}
