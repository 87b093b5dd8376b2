/*
 * Sets up the program's single servlet security filter chain and an optional LDAP provider factory
 * bean. Each design customizer is applied first, in order, to the shared HttpSecurity. OAuth2
 * login is added only when client registrations exist. A JWT resource server is added only when a
 * decoder exists and the design token configurer is absent. The chain's own logout, entry-point,
 * form-login, authorization and Basic settings are then applied on top, and the chain is built
 * once.
 */
package com.customer.design;

import com.jalvibex.autoconfigure.design.security.DesignHttpSecurityCustomizer;
import com.jalvibex.autoconfigure.design.security.servlet.DesignPathRequest;

import jakarta.servlet.DispatcherType;

import com.jalvibex.design.security.spring.ldap.DesignLdapAuthenticationProviderFactory;
import com.jalvibex.design.security.spring.token.FlowableDesignJwtResourceServerConfigurer;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.security.web.util.matcher.DispatcherTypeRequestMatcher;

/**
 * The design program's security chain: the design customizers first, then form login at
 * POST /auth/login (a bad login answers 401), logout at /auth/logout, HTTP Basic, and every request
 * but the home page and static resources authenticated.
 */
@Configuration(proxyBeanMethods = false)
@EnableWebSecurity
public class DesignSecurityConfiguration {

    /**
     * Order(10) sets this chain's place among any other SecurityFilterChain beans in the context.
     * The three ObjectProviders let the method run whether or not those beans exist.
     */
    @Bean
    @Order(10)
    public SecurityFilterChain designSecurity(HttpSecurity http, ObjectProvider<DesignHttpSecurityCustomizer> httpSecurityCustomizers,
            ObjectProvider<ClientRegistrationRepository> clientRegistrations, ObjectProvider<JwtDecoder> jwtDecoders)
            throws Exception {
        // orderedStream applies the customizers in their Order/Ordered ranking. The settings made
        // below act on the same HttpSecurity after all of them.
        httpSecurityCustomizers.orderedStream().forEach(customizer -> customizer.customize(http));
        // getIfAvailable yields null when no ClientRegistrationRepository bean is defined, so
        // without registrations no OAuth2 login is set up.
        if (clientRegistrations.getIfAvailable() != null) {
            // an OIDC login is kept in the HTTP session, the customizers keep no security context
            http.securityContext(context -> context.securityContextRepository(new HttpSessionSecurityContextRepository()))
                    .oauth2Login(Customizer.withDefaults());
        }
        // with an access-token signing secret the design customizer already serves JwtDecoder tokens
        if (jwtDecoders.getIfAvailable() != null && http.getConfigurer(FlowableDesignJwtResourceServerConfigurer.class) == null) {
            // The getConfigurer check keeps a second resource-server setup from being added when a
            // customizer already applied the design token configurer.
            http.oauth2ResourceServer(resourceServer -> resourceServer.jwt(Customizer.withDefaults()));
        }
        // The two entry points are matched in the order given. An ERROR dispatch is caught first
        // and gets the no-op entry point. Every other unauthenticated request gets a bare 401
        // instead of a redirect. A SimpleUrlAuthenticationFailureHandler with no failure URL
        // answers a failed form login with 401.
        http
                .logout(logout -> logout
                    .logoutUrl("/auth/logout")
                    .logoutSuccessUrl("/")
                )
                .exceptionHandling(exceptionHandling -> exceptionHandling
                    // error dispatches get no entry point response of their own
                    .defaultAuthenticationEntryPointFor(
                            (request, response, authException) -> {},
                            new DispatcherTypeRequestMatcher(DispatcherType.ERROR))
                    .defaultAuthenticationEntryPointFor(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED), AnyRequestMatcher.INSTANCE)
                )
                .formLogin(formLogin -> formLogin
                        .loginProcessingUrl("/auth/login")
                        .failureHandler(new SimpleUrlAuthenticationFailureHandler())
                )
                .authorizeHttpRequests(authorize -> authorize
                    .requestMatchers(DesignPathRequest.toStaticResources().atCommonLocations()).permitAll()
                    .anyRequest().authenticated()
                )
                .httpBasic(Customizer.withDefaults());
        // build() fixes the chain, so every customizer and setting must be applied before this
        // line.
        return http.build();
    }

    /**
     * With flowable.design.idm.service-type=ldap, a login binds to the directory as the user.
     */
    @Bean
    @ConditionalOnProperty(prefix = "flowable.design.idm", name = "service-type", havingValue = "ldap")
    public DesignLdapAuthenticationProviderFactory designLdapAuthenticationProvider() {
        return new DesignLdapAuthenticationProviderFactory();
    }

}
