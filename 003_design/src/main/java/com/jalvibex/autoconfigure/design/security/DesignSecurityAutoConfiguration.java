/*
 * Spring Boot auto-configuration that wires the design module's security when Spring Security and
 * the design identity classes are present and a DesignIdentityQueryService bean exists. Two nested
 * configurations set static holders in their constructors as soon as they are created: the
 * authentication context and the security scope provider. The top-level beans supply user details,
 * switch-user details, persistent tokens and remember-me services from
 * FlowableDesignSecurityProperties, each backing off when the application defines its own. The
 * HttpSecurity section builds prototype switch-user configurers and the default HTTP customizer,
 * which looks up the remember-me and switch-user beans through providers when customize runs.
 */
package com.jalvibex.autoconfigure.design.security;

import com.jalvibex.autoconfigure.design.DesignEngineAutoConfiguration;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.security.api.DesignSecurityScopeProvider;
import com.jalvibex.design.security.spring.DesignSecurityScopeProviderImpl;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.design.security.spring.PersistentTokenService;
import com.jalvibex.design.security.spring.token.DesignPersistentTokenService;
import com.jalvibex.design.security.spring.userdetails.DesignUserDetailsService;
import com.jalvibex.design.security.spring.web.authentication.rememberme.DesignPersistentRememberMeServices;
import com.jalvibex.design.security.spring.web.authentication.switchuser.DefaultImpersonatePermissionVoter;
import com.jalvibex.design.security.spring.web.authentication.switchuser.DelegateUserDetailsServiceSwitchUserDetailsService;
import com.jalvibex.design.security.spring.web.authentication.switchuser.ImpersonatePermissionVoter;
import com.jalvibex.design.security.spring.web.authentication.switchuser.SwitchUserConfigurer;
import com.jalvibex.design.security.spring.web.authentication.switchuser.SwitchUserDetailsService;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.identity.AuthenticationContext;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.spring.security.SpringSecurityAuthenticationContext;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.RememberMeServices;

@AutoConfiguration(
        beforeName = "org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration",
        after = DesignEngineAutoConfiguration.class
)
@ConditionalOnClass({ AuthenticationManager.class, DesignIdentityQueryService.class, DesignUserDetailsService.class })
@ConditionalOnBean( { DesignIdentityQueryService.class } )
@EnableConfigurationProperties(FlowableDesignSecurityProperties.class)
public class DesignSecurityAutoConfiguration
{

    // Its work is a side effect of construction: a static, process-wide context is set once the
    // configuration class is instantiated.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(AuthenticationContext.class)
    public static class SpringSecurityAuthenticationContextConfiguration {

        // Registers the available AuthenticationContext, or a Spring Security based one, with Authentication.
        public SpringSecurityAuthenticationContextConfiguration(ObjectProvider<AuthenticationContext> authenticationContext) {
            AuthenticationContext authenticationContextImpl = authenticationContext.getIfAvailable();
            if (authenticationContextImpl == null) {
                authenticationContextImpl = new SpringSecurityAuthenticationContext();
            }
            Authentication.setAuthenticationContext(authenticationContextImpl);
        }
    }

    // Sets the static scope provider used by DesignSecurityUtils as a side effect of construction.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(DesignSecurityScopeProviderImpl.class)
    public static class DesignSecurityUtilsSecurityScopeProviderConfiguration {

        public DesignSecurityUtilsSecurityScopeProviderConfiguration(ObjectProvider<DesignSecurityScopeProvider> securityScopeProvider) {
            // When no DesignSecurityScopeProvider bean is defined, a new
            // DesignSecurityScopeProviderImpl is created as the fallback.
            DesignSecurityUtils.setSecurityScopeProvider(securityScopeProvider.getIfAvailable(DesignSecurityScopeProviderImpl::new));
        }
    }

    // Backs off if any UserDetailsService bean exists, not only one of this type.
    @Bean
    @ConditionalOnMissingBean(UserDetailsService.class)
    public DesignUserDetailsService designUserDetailsService(DesignIdentityQueryService identityQueryService,
                                                             DesignIdentityService identityService) {
        return new DesignUserDetailsService(identityQueryService, identityService);
    }

    // Public order value of the default switch-user details service, so other
    // SwitchUserDetailsService beans can order themselves around it.
    public static final int SWITCH_USER_DETAILS_ORDER = 0;

    // Replaced only by a bean of the same name; it delegates to whichever UserDetailsService is in
    // the context, this module's or the application's.
    @Bean
    @ConditionalOnMissingBean(name = "flowablePlatformSwitchUserDetailsService")
    @Order(SWITCH_USER_DETAILS_ORDER)
    public SwitchUserDetailsService flowablePlatformSwitchUserDetailsService(UserDetailsService userDetailsService) {
        return new DelegateUserDetailsServiceSwitchUserDetailsService(userDetailsService);
    }

    // Backs off for any PersistentTokenService bean; the remember-me bean below takes whichever
    // one is present.
    @Bean
    @ConditionalOnMissingBean(PersistentTokenService.class)
    public DesignPersistentTokenService designPersistentTokenService(DesignIdentityService identityService, FlowableDesignSecurityProperties properties) {
        DesignPersistentTokenService persistentTokenService = new DesignPersistentTokenService(identityService);

        // The token limits come straight from the token properties, with no checks or defaults
        // applied here.
        FlowableDesignSecurityProperties.Token token = properties.getToken();
        persistentTokenService.setMaxUserSize(token.getMaxUserSize());
        persistentTokenService.setMaxAge(token.getMaxAge());
        return persistentTokenService;
    }

    // This is the RememberMeServices that DefaultDesignHttpSecurityCustomizer picks up; its key is
    // reused there only if it is an AbstractRememberMeServices.
    @Bean
    @ConditionalOnMissingBean(RememberMeServices.class)
    public DesignPersistentRememberMeServices designPersistentRememberMeServices(FlowableDesignSecurityProperties properties,
                                                                                UserDetailsService userDetailsService,
                                                                                PersistentTokenService persistentTokenService) {
        FlowableDesignSecurityProperties.RememberMe rememberMe = properties.getRememberMe();
        DesignPersistentRememberMeServices rememberMeServices = new DesignPersistentRememberMeServices(rememberMe.getKey(), userDetailsService, persistentTokenService);
        rememberMeServices.setCookieMaxAge(rememberMe.getCookieMaxAge());
        rememberMeServices.setTokenRefreshDuration(rememberMe.getTokenRefreshDuration());
        rememberMeServices.setCookieName(rememberMe.getCookieName());
        // The user cache is sized from two properties, a maximum age and a maximum number of
        // entries.
        rememberMeServices.setUserCache(rememberMe.getMaxUserCacheAge(), rememberMe.getMaxUserCacheSize());

        // isNotEmpty lets a whitespace-only domain through, unlike the hasText checks used for
        // CSRF headers.
        if (StringUtils.isNotEmpty(rememberMe.getCookieDomain())) {
            rememberMeServices.setCookieDomain(rememberMe.getCookieDomain());
        }

        rememberMeServices.setStoreUserDetails(rememberMe.isStoreUserDetails());
        return rememberMeServices;
    }

    // The HTTP customization beans exist only when Spring Security's web configuration classes are
    // on the classpath.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(HttpSecurity.class)
    public static class HttpSecurityConfiguration {

        /**
         * Prototype scope gives a new configurer on each lookup, so every orderedStream call in
         * the customizer yields fresh instances and two security chains do not share one
         * configurer.
         */
        @Bean
        @ConditionalOnMissingBean(name = "designSwitchUserConfigurer")
        @Scope("prototype")
        public SwitchUserConfigurer<HttpSecurity> designSwitchUserConfigurer(FlowableDesignSecurityProperties securityProperties,
                                                                             ObjectProvider<ImpersonatePermissionVoter> impersonatePermissionVoters,
                                                                             ObjectProvider<DesignSwitchUserConfigurerCustomizer> switchUserConfigurerCustomizers) {
            SwitchUserConfigurer<HttpSecurity> switchUserConfigurer = new SwitchUserConfigurer<>();

            FlowableDesignSecurityProperties.Impersonate impersonate = securityProperties.getImpersonate();

            // The key, cookie age, name and domain come from the impersonate properties and are
            // set before any voter or customizer runs.
            switchUserConfigurer.key(impersonate.getKey())
                    .cookieMaxAge(impersonate.getCookieMaxAge())
                    .cookieName(impersonate.getCookieName())
                    .cookieDomain(impersonate.getCookieDomain());

            // The default voter, built from the allowed flag, is passed first; every
            // ImpersonatePermissionVoter bean is then passed in turn in bean order.
            switchUserConfigurer.impersonatePermissionVoter(new DefaultImpersonatePermissionVoter(impersonate.isAllowed()));
            impersonatePermissionVoters.orderedStream().forEach(switchUserConfigurer::impersonatePermissionVoter);

            // Customizers run last, so they see all settings above and may change them.
            switchUserConfigurerCustomizers.orderedStream().forEach(customizer -> customizer.customize(switchUserConfigurer));

            return switchUserConfigurer;
        }

        /**
         * Replaced only by a bean with this name; the providers are handed on unresolved, so
         * remember-me and switch-user beans are looked up only when customize runs.
         */
        @Bean
        @ConditionalOnMissingBean(name = "defaultDesignHttpSecurityCustomizer")
        public DesignHttpSecurityCustomizer defaultDesignHttpSecurityCustomizer(FlowableDesignSecurityProperties securityProperties,
                                                                                ObjectProvider<RememberMeServices> rememberMeServicesObjectProvider,
                                                                                ObjectProvider<SwitchUserConfigurer<HttpSecurity>> switchUserConfigurerProvider) {
            return new DefaultDesignHttpSecurityCustomizer(securityProperties, rememberMeServicesObjectProvider, switchUserConfigurerProvider);
        }

    }

}
