/*
 * Registers OAuth2 client beans for Design after Spring Boot's OAuth2 client auto-configuration,
 * and only when OAuth2User is on the classpath. Both nested configurations need a
 * ClientRegistrationRepository bean, so nothing here is created until at least one client
 * registration is configured. One supplies the GrantedAuthoritiesMapper that maps roles for users
 * who log in through OAuth2, built from FlowableDesignOAuth2Properties. The other supplies an OIDC
 * logout success handler that sends the user to a configured URL after logout at the provider.
 * Each bean backs off when the application defines its own.
 */
package com.jalvibex.autoconfigure.design.security.oauth2.client;

import com.jalvibex.autoconfigure.design.security.oauth2.FlowableDesignOAuth2Properties;
import com.jalvibex.design.security.spring.oauth2.DesignOAuth2GrantedAuthoritiesMapper;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;
import org.springframework.security.oauth2.client.oidc.web.logout.OidcClientInitiatedLogoutSuccessHandler;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.user.OAuth2User;

@AutoConfiguration(afterName = "org.springframework.boot.security.oauth2.client.autoconfigure.OAuth2ClientAutoConfiguration")
@ConditionalOnClass(OAuth2User.class)
public class DesignOAuth2ClientAutoConfiguration {

    /**
     * This configuration also needs the Design mapper class on the classpath, and it turns on
     * binding of FlowableDesignOAuth2Properties.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(DesignOAuth2GrantedAuthoritiesMapper.class)
    @EnableConfigurationProperties(FlowableDesignOAuth2Properties.class)
    @ConditionalOnBean(ClientRegistrationRepository.class)
    public static class OAuth2JwtClientConfiguration {

        @Bean
        @ConditionalOnMissingBean
        public GrantedAuthoritiesMapper designOAuth2GrantedAuthoritiesMapper(FlowableDesignOAuth2Properties oauth2) {
            return new DesignOAuth2GrantedAuthoritiesMapper(oauth2, null);
        }
    }
    
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnBean(ClientRegistrationRepository.class)
    public static class OidcClientInitiatedLogoutSuccessHandlerConfiguration {

        /**
         * Created only when flowable.design.security.oauth2.post-logout-redirect-url is set to a
         * value other than false, and only if no bean named
         * oidcClientInitiatedLogoutSuccessHandler exists. A handler of this type under another
         * name does not stop it.
         */
        @Bean
        @ConditionalOnMissingBean(name = "oidcClientInitiatedLogoutSuccessHandler")
        @ConditionalOnProperty(prefix = "flowable.design.security.oauth2", name = "post-logout-redirect-url")
        public OidcClientInitiatedLogoutSuccessHandler oidcClientInitiatedLogoutSuccessHandler(
                ClientRegistrationRepository clientRegistrationRepository,
                FlowableDesignOAuth2Properties securityProperties) {
            OidcClientInitiatedLogoutSuccessHandler oidcLogoutSuccessHandler = new OidcClientInitiatedLogoutSuccessHandler(clientRegistrationRepository);
            oidcLogoutSuccessHandler.setPostLogoutRedirectUri(securityProperties.getPostLogoutRedirectUrl());
            return oidcLogoutSuccessHandler;
        }
    }
}
