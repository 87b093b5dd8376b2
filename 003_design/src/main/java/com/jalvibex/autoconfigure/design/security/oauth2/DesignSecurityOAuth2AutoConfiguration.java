/*
 * Wires OAuth2 support for the design application when OAuth2User is on the classpath, and binds
 * FlowableDesignOAuth2Properties for both nested configurations. The first nested configuration is
 * enabled only by the audience mapping-enabled property. It supplies token response clients for
 * the client-credentials, authorization-code and refresh-token grants, and each client sends the
 * configured registration-id-to-audience mapping through a parameters converter. The second
 * supplies a current-user provider whose attribute names come from the currentUser properties.
 */
package com.jalvibex.autoconfigure.design.security.oauth2;

import com.jalvibex.design.rest.service.api.user.DesignCurrentUserProvider;
import com.jalvibex.design.security.spring.oauth2.audience.DesignAudienceRequestEntityConverter;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2AuthorizationCodeGrantRequest;
import org.springframework.security.oauth2.client.endpoint.OAuth2ClientCredentialsGrantRequest;
import org.springframework.security.oauth2.client.endpoint.OAuth2RefreshTokenGrantRequest;
import org.springframework.security.oauth2.client.endpoint.RestClientAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.RestClientClientCredentialsTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.RestClientRefreshTokenTokenResponseClient;
import org.springframework.security.oauth2.core.user.OAuth2User;

@AutoConfiguration
@ConditionalOnClass(OAuth2User.class)
@EnableConfigurationProperties(FlowableDesignOAuth2Properties.class)
public class DesignSecurityOAuth2AutoConfiguration {
    
    /**
     * The property must equal the string true. When it is missing or has any other value, none of
     * the three clients below is registered.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass({ OAuth2AccessTokenResponseClient.class })
    @ConditionalOnProperty(prefix = "flowable.design.security.oauth2.audience", name = "mapping-enabled", havingValue = "true")
    public static class DesignAudienceParameterAutoConfiguration {
        
        @Bean
        @ConditionalOnMissingBean
        public OAuth2AccessTokenResponseClient<OAuth2ClientCredentialsGrantRequest> audienceParameterClientCredentialsRequestConverter(
            FlowableDesignOAuth2Properties properties) {
            
            // A new RestClient-based client whose parameters converter is replaced by one built
            // from the audience mappings. The same map reference is handed to the converters of
            // all three clients.
            RestClientClientCredentialsTokenResponseClient client = new RestClientClientCredentialsTokenResponseClient();
            client.setParametersConverter(new DesignAudienceRequestEntityConverter<>(
                properties.getAudience().getRegistrationIdToAudienceMappings()));
            return client;
        }
        
        @Bean
        @ConditionalOnMissingBean
        public OAuth2AccessTokenResponseClient<OAuth2AuthorizationCodeGrantRequest> audienceParameterAuthorizationCodeRequestConverter(
            FlowableDesignOAuth2Properties properties) {
            
            // Same construction for the authorization-code grant, so the audience mapping also
            // applies when a login exchanges its code for tokens.
            RestClientAuthorizationCodeTokenResponseClient client = new RestClientAuthorizationCodeTokenResponseClient();
            client.setParametersConverter(new DesignAudienceRequestEntityConverter<>(
                properties.getAudience().getRegistrationIdToAudienceMappings()));
            return client;
        }
        
        @Bean
        @ConditionalOnMissingBean
        public OAuth2AccessTokenResponseClient<OAuth2RefreshTokenGrantRequest> audienceParameterRefreshAuthorizationCodeRequestConverter(
            FlowableDesignOAuth2Properties properties) {
            
            // Covers token refreshes as well, so refreshed tokens are requested with the same
            // audience mapping as the first ones.
            RestClientRefreshTokenTokenResponseClient client = new RestClientRefreshTokenTokenResponseClient();
            client.setParametersConverter(new DesignAudienceRequestEntityConverter<>(
                properties.getAudience().getRegistrationIdToAudienceMappings()));
            return client;
        }
    }
    
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(DesignCurrentUserProvider.class)
    public static class DesignOAuth2CurrentUserConfiguration {
        
        /**
         * The condition matches by bean name only, so DesignCurrentUserProvider beans with other
         * names do not stop this one from being registered.
         */
        @Bean
        @ConditionalOnMissingBean(name = "oAuth2DesignCurrentUserProvider")
        public DesignCurrentUserProvider oAuth2DesignCurrentUserProvider(FlowableDesignOAuth2Properties securityProperties) {
            Oauth2DesignCurrentUserProvider currentUserService = new Oauth2DesignCurrentUserProvider();
            FlowableDesignOAuth2Properties.OAuth2CurrentUser currentUserProperties = securityProperties.getCurrentUser();
            // Copies each attribute name from the bound properties. Both classes share the
            // defaults given_name, family_name, name and email, so unset properties leave the
            // provider's lookups unchanged.
            currentUserService.setFirstNameAttribute(currentUserProperties.getFirstNameAttribute());
            currentUserService.setLastNameAttribute(currentUserProperties.getLastNameAttribute());
            currentUserService.setDisplayNameAttribute(currentUserProperties.getDisplayNameAttribute());
            currentUserService.setEmailAttribute(currentUserProperties.getEmailAttribute());
            return currentUserService;
        }
    }
}
