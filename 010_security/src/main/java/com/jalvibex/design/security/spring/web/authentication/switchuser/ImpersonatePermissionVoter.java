/*
 * Decides whether an authenticated caller may act as a given target user; DesignSwitchUserHandler
 * allows a switch when any voter returns true.
 */
package com.jalvibex.design.security.spring.web.authentication.switchuser;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;

public interface ImpersonatePermissionVoter {
    
    boolean isAllowedToImpersonateUser(Authentication authentication, UserDetails targetUser);
    
}
