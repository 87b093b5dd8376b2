/*
 * Applies the design module's default web security to a Spring Security HttpSecurity builder.
 * customize first fetches the RememberMeServices bean and takes its key when it is an
 * AbstractRememberMeServices. It then configures CSRF from the rest properties, applies each
 * switch-user configurer in bean order, and adds the content-security-policy, frame and XSS
 * headers. It also stops the security context being stored between requests, wires remember-me,
 * and adds JWT bearer-token handling only when an access-token signing secret is configured.
 * getOrder reports 0 for ordering against other customizers.
 */
package com.jalvibex.autoconfigure.design.security;

import com.jalvibex.design.security.spring.token.FlowableDesignJwtResourceServerConfigurer;
import com.jalvibex.design.security.spring.web.authentication.switchuser.SwitchUserConfigurer;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.Ordered;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.security.web.authentication.rememberme.AbstractRememberMeServices;
import org.springframework.security.web.authentication.session.NullAuthenticatedSessionStrategy;
import org.springframework.security.web.context.NullSecurityContextRepository;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.csrf.CsrfTokenRequestHandler;
import org.springframework.security.web.header.writers.XXssProtectionHeaderWriter;
import org.springframework.util.StringUtils;

/**
 * Holds only the injected properties and providers; the beans behind the providers are looked up
 * on each customize call rather than at construction.
 */
public class DefaultDesignHttpSecurityCustomizer implements DesignHttpSecurityCustomizer, Ordered {

    protected FlowableDesignSecurityProperties securityProperties;
    protected ObjectProvider<RememberMeServices> rememberMeServicesObjectProvider;
    protected ObjectProvider<SwitchUserConfigurer<HttpSecurity>> switchUserConfigurerProvider;

    public DefaultDesignHttpSecurityCustomizer(FlowableDesignSecurityProperties securityProperties, ObjectProvider<RememberMeServices> rememberMeServicesObjectProvider,
            ObjectProvider<SwitchUserConfigurer<HttpSecurity>> switchUserConfigurerProvider) {
        this.securityProperties = securityProperties;
        this.rememberMeServicesObjectProvider = rememberMeServicesObjectProvider;
        this.switchUserConfigurerProvider = switchUserConfigurerProvider;
    }

    @Override
    public void customize(HttpSecurity http) {
        // getIfAvailable yields null when no RememberMeServices bean exists, so both the services
        // and the key may be null when remember-me is wired below.
        RememberMeServices rememberMeServices = rememberMeServicesObjectProvider.getIfAvailable();
        String key;
        // The key can only be read from AbstractRememberMeServices; any other implementation
        // leaves it null.
        if (rememberMeServices instanceof AbstractRememberMeServices) {
            key = ((AbstractRememberMeServices) rememberMeServices).getKey();
        } else {
            key = null;
        }

        if (securityProperties.getRest().getCsrf().isEnabled()) {
            // The cookie is readable by browser script, so a front end can copy the token into the
            // configured request header.
            CookieCsrfTokenRepository tokenRepository = CookieCsrfTokenRepository.withHttpOnlyFalse();
            tokenRepository.setCookieName(securityProperties.getRest().getCsrf().getCookieName());
            tokenRepository.setHeaderName(securityProperties.getRest().getCsrf().getHeaderName());

            // The domain and path are applied only when the property is non-empty; otherwise the
            // repository keeps its defaults.
            if (StringUtils.hasLength(securityProperties.getRest().getCsrf().getCookieDomain())) {
                tokenRepository.setCookieCustomizer(cookieBuilder -> {
                    cookieBuilder.domain(securityProperties.getRest().getCsrf().getCookieDomain());
                });
            }

            if (StringUtils.hasLength(securityProperties.getRest().getCsrf().getCookiePath())) {
                tokenRepository.setCookiePath(securityProperties.getRest().getCsrf().getCookiePath());
            }
            // The null session strategy keeps the existing CSRF token after login instead of
            // replacing it, so a token already held by the browser stays valid.
            http.csrf(csrf -> csrf
                    .csrfTokenRepository(tokenRepository)
                    .sessionAuthenticationStrategy(new NullAuthenticatedSessionStrategy())
                    .csrfTokenRequestHandler(createCsrfRequestHandler())

                    // Requests that carry an Authorization header are not checked for a CSRF token.
                    .ignoringRequestMatchers(request -> request.getHeader("Authorization") != null)
            );

        } else {
            // With CSRF turned off in the properties, no request is checked for a token.
            http.csrf(AbstractHttpConfigurer::disable);
        }

        // orderedStream honours @Order and Ordered on the beans, and each configurer is applied to
        // this builder in that order.
        List<SwitchUserConfigurer<HttpSecurity>> switchUserConfigurers = switchUserConfigurerProvider.orderedStream()
                .collect(Collectors.toList());

        for (SwitchUserConfigurer<HttpSecurity> switchUserConfigurer : switchUserConfigurers) {
            http.apply(switchUserConfigurer);
        }

        FlowableDesignSecurityProperties.ContentSecurityPolicy contentSecurityPolicy = securityProperties.getRest()
                .getContentSecurityPolicy();
        String policyDirectives = contentSecurityPolicy.getPolicyDirectives();
        // A null, empty or blank directive string adds no Content-Security-Policy header;
        // report-only applies only when directives are present.
        if (StringUtils.hasText(policyDirectives)) {
            http.headers(headerWriters -> headerWriters
                    .contentSecurityPolicy(csp -> {
                        csp.policyDirectives(policyDirectives);
                        if (contentSecurityPolicy.isReportOnly()) {
                            csp.reportOnly();
                        }
                    }));
        }

        // These headers are always added, whatever the properties say: pages may be framed only by
        // the same origin.
        http.headers(headerWriters -> headerWriters
                .frameOptions(frameOptions -> frameOptions.sameOrigin())
                .addHeaderWriter(new XXssProtectionHeaderWriter()));

        // Nothing is saved to the HTTP session, so every request must authenticate again, for
        // example via the remember-me cookie or a bearer token.
        http.securityContext(securityContext -> securityContext
                .securityContextRepository(new NullSecurityContextRepository()));

        http.rememberMe(rememberMe -> {
            rememberMe.key(key).rememberMeServices(rememberMeServices);
        });

        FlowableDesignSecurityProperties.AccessToken accessTokenConfiguration = securityProperties.getAccessToken();
        String tokenSigningSecret = accessTokenConfiguration.getSigningSecret();
        // Without a signing secret that has text, no JWT resource-server support is added.
        if (StringUtils.hasText(tokenSigningSecret)) {
            FlowableDesignJwtResourceServerConfigurer resourceServerConfigurer = new FlowableDesignJwtResourceServerConfigurer();
            http.apply(resourceServerConfigurer)
                    .designAccessTokenJwt(jwt -> jwt.tokenSigningSecret(tokenSigningSecret));
        }
    }

    /**
     * Creates a {@link CsrfTokenRequestAttributeHandler} without a CSRF request attribute name.
     */
    protected CsrfTokenRequestHandler createCsrfRequestHandler() {
        // With no attribute name the token is loaded on every request rather than deferred, so the
        // CSRF cookie is written even when nothing reads the token.
        CsrfTokenRequestAttributeHandler csrfTokenRequestHandler = new CsrfTokenRequestAttributeHandler();
        csrfTokenRequestHandler.setCsrfRequestAttributeName(null);
        return csrfTokenRequestHandler;
    }

    @Override
    public int getOrder() {
        // 0 places this customizer relative to any other Ordered customizers; a lower value sorts
        // first.
        return 0;
    }
}
