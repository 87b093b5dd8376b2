/*
 * Adapts a plain UserDetailsService to SwitchUserDetailsService by dropping the caller's
 * authentication and looking the user up by name alone.
 */
package com.jalvibex.design.security.spring.web.authentication.switchuser;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class DelegateUserDetailsServiceSwitchUserDetailsService implements SwitchUserDetailsService {
    
    protected final UserDetailsService delegate;
    
    public DelegateUserDetailsServiceSwitchUserDetailsService(UserDetailsService delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public UserDetails loadUserByUsername(Authentication currentAuthentication, String username) throws UsernameNotFoundException {
        // currentAuthentication is ignored. The result and any UsernameNotFoundException come
        // straight from the delegate.
        return delegate.loadUserByUsername(username);
    }
    
}
