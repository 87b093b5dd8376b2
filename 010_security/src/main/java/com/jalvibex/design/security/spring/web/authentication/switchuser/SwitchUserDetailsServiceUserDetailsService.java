/*
 * Resolves the user to switch to by asking each SwitchUserDetailsService in the collection's
 * iteration order, handing it the Authentication currently in the security context. The result of
 * the first delegate that does not throw UsernameNotFoundException is returned, and later
 * delegates are not asked. Not-found failures are collected and attached as suppressed exceptions
 * to a single UsernameNotFoundException, which is thrown when every delegate fails.
 */
package com.jalvibex.design.security.spring.web.authentication.switchuser;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.Assert;

public class SwitchUserDetailsServiceUserDetailsService implements UserDetailsService {

    protected Collection<SwitchUserDetailsService> userDetailsServices;

    public SwitchUserDetailsServiceUserDetailsService(Collection<SwitchUserDetailsService> userDetailsServices) {
        // Spring's Assert rejects both a null and an empty collection with
        // IllegalArgumentException, so the loop always has at least one delegate.
        Assert.notEmpty(userDetailsServices, "userDetailsServices must be set");
        this.userDetailsServices = userDetailsServices;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // The Authentication comes from the thread-bound context and is null when nothing has been
        // stored there yet.
        return loadUserByUsername(SecurityContextHolder.getContext().getAuthentication(), username);
    }

    protected UserDetails loadUserByUsername(Authentication originalAuthentication, String username) {
        // The list is created only on the first failure, so a success on the first delegate
        // allocates nothing.
        Collection<UsernameNotFoundException> suppressedExceptions = null;

        for (SwitchUserDetailsService userDetailsService : userDetailsServices) {
            try {
                // Only UsernameNotFoundException is caught; any other exception leaves the loop at
                // once and skips the remaining delegates.
                return userDetailsService.loadUserByUsername(originalAuthentication, username);

            } catch (UsernameNotFoundException ex) {
                if (suppressedExceptions == null) {
                    suppressedExceptions = new ArrayList<>();
                }
                suppressedExceptions.add(ex);
            }
        }

        // With two delegates that both fail, this exception carries both of their exceptions as
        // suppressed.
        UsernameNotFoundException notFoundException = new UsernameNotFoundException("None of the registered SwitchUserDetailsService(s) provided UserDetails");
        if (suppressedExceptions != null) {
            suppressedExceptions.forEach(notFoundException::addSuppressed);
        }
        throw notFoundException;
    }
}
