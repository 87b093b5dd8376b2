/*
 * Once per request, this servlet filter reads the current Authentication from the security context
 * and turns a real logged-in one into a DesignSecurityScope. It passes that scope's user and
 * tenant ids to the publisher, then hands the request down the chain. Because it extends
 * OncePerRequestFilter, a request dispatched again inside the same request is not filtered, and so
 * not logged, twice.
 */
package com.jalvibex.autoconfigure.design.license;

import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Records the authenticated user and tenant of each request with the publisher, for the licence
 * user-login metrics. It runs after the security filter and never blocks a request.
 */
public class UserRequestsLoggingFilter extends OncePerRequestFilter {

    /**
     * One filter instance serves every request thread, so logUser on this publisher is called
     * concurrently.
     */
    protected final UserLicenseRequestsPublisher userLicenseRequestsPublisher;

    public UserRequestsLoggingFilter(UserLicenseRequestsPublisher userLicenseRequestsPublisher) {
        this.userLicenseRequestsPublisher = userLicenseRequestsPublisher;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Anonymous tokens report isAuthenticated() as true, so the instanceof check is what keeps
        // unauthenticated visitors from reaching the scope lookup.
        if (authentication != null && authentication.isAuthenticated() && !(authentication instanceof AnonymousAuthenticationToken)) {
            DesignSecurityScope securityScope = DesignSecurityUtils.getSecurityScope(authentication);
            // A null scope or user id skips logging, while a null tenant id is passed on as it is.
            if (securityScope != null && securityScope.getUserId() != null) {
                userLicenseRequestsPublisher.logUser(securityScope.getUserId(), securityScope.getTenantId());
            }
        }
        // Reached on every normal path, so the request continues whether or not a user was
        // recorded.
        filterChain.doFilter(request, response);
    }
}
