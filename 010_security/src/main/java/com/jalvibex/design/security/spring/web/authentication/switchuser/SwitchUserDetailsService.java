/*
 * Looks up a user by name for impersonation while also receiving the caller's current
 * authentication; SwitchUserConfigurer collects every bean of this type in order.
 */
package com.jalvibex.design.security.spring.web.authentication.switchuser;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public interface SwitchUserDetailsService {
    
    UserDetails loadUserByUsername(Authentication currentAuthentication, String username) throws UsernameNotFoundException;
    
}
