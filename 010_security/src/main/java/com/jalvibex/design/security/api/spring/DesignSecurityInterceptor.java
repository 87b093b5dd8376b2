/*
 * Lets Spring Security code ask whether an authentication has admin rights.
 */
package com.jalvibex.design.security.api.spring;

import org.springframework.security.core.Authentication;

public interface DesignSecurityInterceptor {

    boolean hasAdminRights(Authentication authentication);

}
