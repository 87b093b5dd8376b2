/*
 * Keeps impersonation state in an HTTP-only cookie that holds the impersonated user's name. As the
 * success, failure and logout handler of the switch-user flow, it writes or clears that cookie and
 * answers with a bare status code. On later requests, buildRunAs reads the cookie, checks
 * permission again through the voters, and builds an authentication for the target user that
 * carries the real caller inside a SwitchUserGrantedAuthority. The same voters guard the explicit
 * switch through modifyGrantedAuthorities. afterPropertiesSet requires a user details service and
 * at least one voter to be set beforehand.
 */
package com.jalvibex.design.security.spring.web.authentication.switchuser;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.switchuser.SwitchUserAuthorityChanger;
import org.springframework.security.web.authentication.switchuser.SwitchUserGrantedAuthority;
import org.springframework.util.Assert;

public class DesignSwitchUserHandler implements AuthenticationSuccessHandler, AuthenticationFailureHandler, LogoutHandler, SwitchUserAuthorityChanger, InitializingBean {
    
    protected String key = "N/A";
    protected String cookieName = "flowable-design-run-as-user";
    /**
     * One day, which is 86400 seconds, unless setCookieMaxAge replaces it.
     */
    protected int cookieMaxAgeInSeconds = (int) Duration.ofDays(1).getSeconds();
    /**
     * When null, no Domain attribute is written, so the browser ties the cookie to the host that
     * set it.
     */
    protected String cookieDomain;
    /**
     * The role name given to the SwitchUserGrantedAuthority that wraps the caller's original
     * authentication in buildRunAs.
     */
    protected String switchAuthorityRole = "ROLE_PREVIOUS_ADMINISTRATOR";
    
    protected UserDetailsService userDetailsService;
    protected Collection<ImpersonatePermissionVoter> impersonatePermissionVoters;
    
    @Override
    public void afterPropertiesSet() {
        Assert.notNull(userDetailsService, "userDetailsService must be set");
        // notEmpty fails for a null or an empty collection, so at least one voter must be
        // configured.
        Assert.notEmpty(impersonatePermissionVoters, "impersonatePermissionVoters must be set");
    }
    
    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) {
        // Clearing the cookie on a failed switch stops a leftover cookie from driving buildRunAs
        // on later requests; the response is then a bare 401.
        cancelCookie(request, response);
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }
    
    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        // After a switch, the authentication carries the original caller inside a switch
        // authority; after an exit it does not. That decides whether the cookie is stored or
        // cleared.
        Authentication originalAuthentication = getOriginalAuthentication(authentication);
        
        if (originalAuthentication != null) {
            // The cookie value is the impersonated user's name, which buildRunAs later reads back.
            setCookie(authentication.getName(), request, response);
        } else {
            cancelCookie(request, response);
        }
        
        // Only the status is set; there is no redirect and no body.
        response.setStatus(HttpServletResponse.SC_OK);
    }
    
    /**
     * Returns the source of the first SwitchUserGrantedAuthority, or null when there is none,
     * meaning the caller is not impersonating anyone.
     */
    protected Authentication getOriginalAuthentication(Authentication authentication) {
        Authentication originalAuthentication = null;
        
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            if (authority instanceof SwitchUserGrantedAuthority) {
                originalAuthentication = ((SwitchUserGrantedAuthority) authority).getSource();
                break;
            }
        }
        
        return originalAuthentication;
    }
    
    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        // Logging out also ends impersonation by expiring the cookie.
        cancelCookie(request, response);
    }
    
    /**
     * Returns null when there is no cookie or the caller is already impersonating; the filter then
     * leaves the security context unchanged.
     */
    public Authentication buildRunAs(Authentication authentication, HttpServletRequest httpRequest) {
        
        String runAs = null;
        Cookie[] cookies = httpRequest.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // If several cookies share the name, the value of the last one wins.
                if (cookie.getName().equals(cookieName)) {
                    runAs = cookie.getValue();
                }
            }
        }
        
        if (runAs != null) {
            
            Authentication originalAuthentication = getOriginalAuthentication(authentication);
            // Prevents nested impersonation: when the current authentication already came from a
            // switch, the cookie is ignored.
            if (originalAuthentication != null) {
                // Already impersonating another user
                return null;
            }
            
            // An unknown name in the cookie makes this lookup throw, and the exception propagates
            // to the caller of buildRunAs.
            UserDetails runAsDetails = userDetailsService.loadUserByUsername(runAs);
            // Permission is checked again on every request, so withdrawn rights apply at once
            // rather than when the cookie expires.
            if (!isAllowedToImpersonateUser(authentication, runAsDetails)) {
                throw new AccessDeniedException("Not allowed to impersonate another user");
            }
            
            // The target's authorities are copied into a new list so the switch authority is added
            // without touching the target's own collection.
            Collection<GrantedAuthority> newAuths = new ArrayList<>(runAsDetails.getAuthorities());
            newAuths.add(new SwitchUserGrantedAuthority(switchAuthorityRole, authentication));
            // The token is created already authenticated, with the UserDetails as principal and
            // its password as credentials.
            return UsernamePasswordAuthenticationToken.authenticated(runAsDetails, runAsDetails.getPassword(), newAuths);
        }
        
        return null;
    }

    @Override
    public Collection<? extends GrantedAuthority> modifyGrantedAuthorities(UserDetails targetUser, Authentication currentAuthentication,
        Collection<? extends GrantedAuthority> authoritiesToBeGranted) {

        // We only check if the currentAuthentication user is allowed to impersonate the target user
        if (isAllowedToImpersonateUser(currentAuthentication, targetUser)) {
            return authoritiesToBeGranted;
        }

        // A refusal aborts the switch with an exception; the authorities are never altered here.
        throw new AccessDeniedException("Not allowed to run as another user");
    }
    
    protected boolean isAllowedToImpersonateUser(Authentication authentication, UserDetails targetUser) {
        // A single approving voter is enough. Access is refused only when every voter declines.
        for (ImpersonatePermissionVoter permissionVoter : impersonatePermissionVoters) {
            if (permissionVoter.isAllowedToImpersonateUser(authentication, targetUser)) {
                return true;
            }
        }
        return false;
    }
    
    protected void cancelCookie(HttpServletRequest request, HttpServletResponse response) {
        // A null value with max age 0 tells the browser to delete the cookie.
        setCookie(null, 0, request, response);
    }
    
    protected void setCookie(String cookieValue, HttpServletRequest request, HttpServletResponse response) {
        setCookie(cookieValue, cookieMaxAgeInSeconds, request, response);
    }
    
    /**
     * Name, path and domain are computed the same way as when the cookie is set, so a deletion
     * targets the same cookie.
     */
    protected void setCookie(String cookieValue, int maxAge, HttpServletRequest request, HttpServletResponse response) {
        Cookie cookie = new Cookie(cookieName, cookieValue);
        cookie.setMaxAge(maxAge);
        cookie.setPath(getCookiePath(request));
        if (cookieDomain != null) {
            cookie.setDomain(cookieDomain);
        }
        // The Secure flag follows the current request, so the cookie is not marked secure when it
        // is set over plain HTTP.
        cookie.setSecure(request.isSecure());
        // HttpOnly keeps the cookie out of reach of page scripts.
        cookie.setHttpOnly(true);
        
        response.addCookie(cookie);
    }
    
    protected String getCookiePath(HttpServletRequest request) {
        String contextPath = request.getContextPath();
        // A root deployment has an empty context path and maps to "/"; for example "" gives "/",
        // while "/design" stays "/design".
        return contextPath.length() > 0 ? contextPath : "/";
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public void setCookieName(String cookieName) {
        this.cookieName = cookieName;
    }
    
    public void setCookieMaxAge(Duration duration) {
        // The duration is truncated to whole seconds and cast to int, so 90 minutes gives 5400.
        // Durations longer than Integer.MAX_VALUE seconds wrap when cast.
        this.cookieMaxAgeInSeconds = (int) duration.getSeconds();
    }
    
    public void setCookieDomain(String cookieDomain) {
        this.cookieDomain = cookieDomain;
    }
    
    public void setSwitchAuthorityRole(String switchAuthorityRole) {
        // A null role is rejected at once rather than failing later when a switch authority is
        // created.
        Assert.notNull(switchAuthorityRole, "switchAuthorityRole cannot be null");
        this.switchAuthorityRole = switchAuthorityRole;
    }
    
    public void setUserDetailsService(UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }
    
    public void setImpersonatePermissionVoters(Collection<ImpersonatePermissionVoter> impersonatePermissionVoters) {
        this.impersonatePermissionVoters = impersonatePermissionVoters;
    }
}
