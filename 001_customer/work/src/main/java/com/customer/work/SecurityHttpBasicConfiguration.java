/*
 * Builds the servlet security filter chain that is used when application.security.type is basic or
 * is not set. Any registered customizer beans are applied first. The chain then adds logout, form
 * login with Ajax result handlers, HTTP Basic and the authorization rules. Common static resource
 * locations stay open and every other request needs authentication. Unauthenticated requests get a
 * bare 401 status rather than a redirect to a login page.
 */
package com.customer.work;

import com.jalvibex.autoconfigure.security.FlowableHttpSecurityCustomizer;
import com.jalvibex.autoconfigure.security.servlet.PlatformPathRequest;
import com.jalvibex.core.spring.security.web.authentication.AjaxAuthenticationFailureHandler;
import com.jalvibex.core.spring.security.web.authentication.AjaxAuthenticationSuccessHandler;

import jakarta.servlet.DispatcherType;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.security.web.util.matcher.DispatcherTypeRequestMatcher;

@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "application.security", name = "type", havingValue = "basic", matchIfMissing = true)
@EnableWebSecurity
public class SecurityHttpBasicConfiguration {

    /**
     * Order 10 places this chain among the other SecurityFilterChain beans, and a chain with a
     * lower order value is consulted first.
     */
    @Bean
    @Order(10)
    public SecurityFilterChain basicDefaultSecurity(HttpSecurity http, ObjectProvider<FlowableHttpSecurityCustomizer> httpSecurityCustomizers)
            throws Exception {
        // Each customizer is applied to the same builder in the provider's ordered stream, and all
        // of them run before the settings below.
        for (FlowableHttpSecurityCustomizer customizer : httpSecurityCustomizers.orderedStream().collect(Collectors.toList())) {
            customizer.customize(http);
        }
        // Logout is handled at /auth/logout and then redirects to the application root. Entry
        // points are tried in the order they are registered, so the error-dispatch matcher has to
        // come before the catch-all 401. Form login posts to /auth/login. The static-resource rule
        // has to precede anyRequest, which must be the last rule.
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
                        .successHandler(new AjaxAuthenticationSuccessHandler())
                        .failureHandler(new AjaxAuthenticationFailureHandler())
                )
                .authorizeHttpRequests(authorize -> authorize
                    .requestMatchers(PlatformPathRequest.toStaticResources().atCommonLocations()).permitAll()
                    .anyRequest().authenticated()
                )
                .httpBasic(Customizer.withDefaults());
        // Builds the chain only after every customizer and setting above has been applied to the
        // builder.
        return http.build();
    }

}
