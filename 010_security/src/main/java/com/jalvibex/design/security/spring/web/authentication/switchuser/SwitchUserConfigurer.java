/*
 * Wires impersonation into an HTTP security chain in two phases. init builds or completes a
 * DesignSwitchUserHandler from the fluent settings, gives it a user details service and the
 * registered voters, and adds it as a logout handler when logout is configured. configure then
 * adds Spring's SwitchUserFilter for the switch and exit URLs, using the handler for outcomes and
 * authority checks. It also places SwitchUserAuthenticationFilter before AuthorizationFilter, so
 * cookie-based run-as applies before authorization. Both filters and the handler share one user
 * details service, built lazily from all SwitchUserDetailsService beans in order.
 */
package com.jalvibex.design.security.spring.web.authentication.switchuser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.LogoutConfigurer;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.switchuser.SwitchUserFilter;
import org.springframework.security.web.context.NullSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;

public class SwitchUserConfigurer<H extends HttpSecurityBuilder<H>> extends AbstractHttpConfigurer<SwitchUserConfigurer<H>, H> {
    
    /**
     * Given to both the handler and SwitchUserFilter, so run-as authentications built from the
     * cookie carry the same role name as those the filter creates on an explicit switch.
     */
    private static final String ORIGINAL_AUTHENTICATION_ROLE_NAME = "originalAuthentication";
    
    protected String key = "N/A";
    protected String cookieName = "flowable-design-run-as-user";
    protected Duration cookieMaxAge = Duration.ofDays(1);
    protected String cookieDomain;
    /**
     * Default URL that ends impersonation through SwitchUserFilter.
     */
    protected String exitUserUrl = "/auth/logout/impersonate";
    /**
     * Default URL that starts impersonation through SwitchUserFilter.
     */
    protected String switchUserUrl = "/auth/login/impersonate";
    
    protected DesignSwitchUserHandler switchUserHandler;
    protected UserDetailsService userDetailsService;
    protected Collection<ImpersonatePermissionVoter> impersonatePermissionVoters;
    
    public SwitchUserConfigurer<H> key(String key) {
        this.key = key;
        return this;
    }
    
    public SwitchUserConfigurer<H> cookieName(String cookieName) {
        this.cookieName = cookieName;
        return this;
    }
    
    public SwitchUserConfigurer<H> cookieMaxAge(Duration cookieMaxAge) {
        this.cookieMaxAge = cookieMaxAge;
        return this;
    }
    
    public SwitchUserConfigurer<H> cookieDomain(String cookieDomain) {
        this.cookieDomain = cookieDomain;
        return this;
    }
    
    public SwitchUserConfigurer<H> switchUserUrl(String switchUserUrl) {
        this.switchUserUrl = switchUserUrl;
        return this;
    }
    
    public SwitchUserConfigurer<H> exitUserUrl(String exitUserUrl) {
        this.exitUserUrl = exitUserUrl;
        return this;
    }
    
    /**
     * Voters accumulate in call order, and the handler consults them in that order, stopping at
     * the first approval. The list stays null until the first call.
     */
    public SwitchUserConfigurer<H> impersonatePermissionVoter(ImpersonatePermissionVoter impersonatePermissionVoter) {
        if (impersonatePermissionVoters == null) {
            impersonatePermissionVoters = new ArrayList<>();
        }
        impersonatePermissionVoters.add(impersonatePermissionVoter);
        return this;
    }
    
    @Override
    public void init(H builder) {
        // The fluent cookie settings are copied only into a handler created here; a handler
        // already present keeps its own values.
        if (switchUserHandler == null) {
            switchUserHandler = new DesignSwitchUserHandler();
            switchUserHandler.setKey(key);
            switchUserHandler.setCookieName(cookieName);
            switchUserHandler.setCookieMaxAge(cookieMaxAge);
            switchUserHandler.setCookieDomain(cookieDomain);
            // This replaces the handler's default role so that it matches the role set on
            // SwitchUserFilter in configure.
            switchUserHandler.setSwitchAuthorityRole(ORIGINAL_AUTHENTICATION_ROLE_NAME);
        }
        
        ApplicationContext applicationContext = builder.getSharedObject(ApplicationContext.class);
        // The user details service and voters are set whether or not the handler was created here.
        switchUserHandler.setUserDetailsService(getUserDetailsService(applicationContext));
        
        switchUserHandler.setImpersonatePermissionVoters(impersonatePermissionVoters);
        
        // postProcess applies the builder's object post-processor and may return a different
        // instance, hence the reassignment.
        switchUserHandler = postProcess(switchUserHandler);
        
        // Registration happens only if a logout configurer is already present at init time.
        LogoutConfigurer<H> logoutConfigurer = builder.getConfigurer(LogoutConfigurer.class);
        if (logoutConfigurer != null) {
            logoutConfigurer.addLogoutHandler(switchUserHandler);
        }
    }
    
    @Override
    public void configure(H builder) {
        
        SwitchUserFilter switchUserFilter = new SwitchUserFilter();
        switchUserFilter.setFailureHandler(switchUserHandler);
        switchUserFilter.setSuccessHandler(switchUserHandler);
        switchUserFilter.setSwitchUserAuthorityChanger(switchUserHandler);
        switchUserFilter.setExitUserUrl(exitUserUrl);
        switchUserFilter.setSwitchUserUrl(switchUserUrl);
        // The filter marks switched authentications with the same role name the handler uses.
        switchUserFilter.setSwitchAuthorityRole(ORIGINAL_AUTHENTICATION_ROLE_NAME);
        
        ApplicationContext applicationContext = builder.getSharedObject(ApplicationContext.class);
        // This is the same service instance the handler received, because getUserDetailsService
        // caches its result in the field.
        switchUserFilter.setUserDetailsService(getUserDetailsService(applicationContext));
        
        SecurityContextRepository securityContextRepository = builder.getSharedObject(SecurityContextRepository.class);
        if (securityContextRepository != null) {
            switchUserFilter.setSecurityContextRepository(securityContextRepository);
        } else {
            // When the builder shares no repository, one that stores nothing is used instead.
            switchUserFilter.setSecurityContextRepository(new NullSecurityContextRepository());
        }
        
        switchUserFilter = postProcess(switchUserFilter);
        // addFilter places SwitchUserFilter at the position Spring Security registers for that
        // filter type.
        builder.addFilter(switchUserFilter);
        
        SwitchUserAuthenticationFilter switchUserAuthenticationFilter = new SwitchUserAuthenticationFilter(switchUserHandler);
        switchUserAuthenticationFilter = postProcess(switchUserAuthenticationFilter);
        
        // Placed ahead of AuthorizationFilter so that authorization decisions see the run-as
        // identity taken from the cookie.
        builder.addFilterBefore(switchUserAuthenticationFilter, AuthorizationFilter.class);
    }
    
    /**
     * On the first call, every SwitchUserDetailsService bean is collected in the order
     * orderedStream gives and wrapped in one service. The result is cached, so later calls return
     * the same instance.
     */
    protected UserDetailsService getUserDetailsService(ApplicationContext applicationContext) {
        if (userDetailsService == null) {
            List<SwitchUserDetailsService> userDetailsServices = applicationContext.getBeanProvider(SwitchUserDetailsService.class)
                .orderedStream()
                .collect(Collectors.toList());
            userDetailsService = new SwitchUserDetailsServiceUserDetailsService(userDetailsServices);
        }
        return userDetailsService;
    }
    
}
