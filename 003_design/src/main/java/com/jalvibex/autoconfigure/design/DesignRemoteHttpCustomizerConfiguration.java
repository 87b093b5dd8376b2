/*
 * Wires the providers that customize outgoing HTTP requests to remote services. One default
 * provider collects every TypeBasedRemoteHttpClientHttpRequestCustomizerProvider bean. These
 * include the basic and bearer ones registered here unless replaced, plus two OAuth2 ones that
 * appear only when a ClientRegistrationRepository bean exists. The current-user OAuth2 provider
 * also needs an OidcAuthorizedClientRepository, an in-memory one by default, and an
 * IdTokenFactory. That factory is a JwtIdTokenFactory when JwtDecoderFactory is on the classpath
 * and no other factory bean exists; otherwise a FallbackIdTokenFactory is used.
 */
package com.jalvibex.autoconfigure.design;

import com.jalvibex.autoconfigure.design.remote.BasicRemoteHttpClientHttpRequestCustomizer;
import com.jalvibex.autoconfigure.design.remote.BearerRemoteHttpClientHttpRequestCustomizerProvider;
import com.jalvibex.autoconfigure.design.remote.DefaultRemoteHttpClientHttpRequestCustomizerProvider;
import com.jalvibex.autoconfigure.design.remote.FallbackIdTokenFactory;
import com.jalvibex.autoconfigure.design.remote.IdTokenFactory;
import com.jalvibex.autoconfigure.design.remote.InMemoryOidcAuthorizedClientRepository;
import com.jalvibex.autoconfigure.design.remote.JwtIdTokenFactory;
import com.jalvibex.autoconfigure.design.remote.OAuth2CurrentUserRemoteHttpClientHttpRequestCustomizerProvider;
import com.jalvibex.autoconfigure.design.remote.OAuth2RemoteHttpClientHttpRequestCustomizerProvider;
import com.jalvibex.autoconfigure.design.remote.OidcAuthorizedClientRepository;
import com.jalvibex.autoconfigure.design.remote.RemoteHttpClientHttpRequestCustomizerProvider;
import com.jalvibex.autoconfigure.design.remote.TypeBasedRemoteHttpClientHttpRequestCustomizerProvider;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2ClientCredentialsGrantRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.jwt.JwtDecoderFactory;

@Configuration(proxyBeanMethods = false)
public class DesignRemoteHttpCustomizerConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public RemoteHttpClientHttpRequestCustomizerProvider defaultRemoteHttpClientHttpRequestCustomizerProvider(ObjectProvider<TypeBasedRemoteHttpClientHttpRequestCustomizerProvider> requestCustomizerProviders) {
        // orderedStream sorts the customizer beans by @Order or Ordered, so their priority decides
        // their position in the list given to the default provider; with no such beans the list is
        // empty.
        return new DefaultRemoteHttpClientHttpRequestCustomizerProvider((Collection) requestCustomizerProviders.orderedStream().collect(Collectors.toList()));
    }

    @Bean
    @ConditionalOnMissingBean(name = "basicRemoteHttpClientHttpRequestCustomizerProvider")
    public TypeBasedRemoteHttpClientHttpRequestCustomizerProvider basicRemoteHttpClientHttpRequestCustomizerProvider() {
        return new BasicRemoteHttpClientHttpRequestCustomizer();
    }

    @Bean
    @ConditionalOnMissingBean(name = "bearerRemoteHttpClientHttpRequestCustomizerProvider")
    public TypeBasedRemoteHttpClientHttpRequestCustomizerProvider bearerRemoteHttpClientHttpRequestCustomizerProvider() {
        return new BearerRemoteHttpClientHttpRequestCustomizerProvider();
    }

    /**
     * Loaded only when OAuth2 client registrations exist, since the provider below needs the
     * registration repository and the authorized client service.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnBean(ClientRegistrationRepository.class)
    public static class OAuthRemoteHttpConfiguration {

        @Bean
        @ConditionalOnMissingBean(name = "oauth2RemoteHttpClientHttpRequestCustomizerProvider")
        public TypeBasedRemoteHttpClientHttpRequestCustomizerProvider oauth2RemoteHttpClientHttpRequestCustomizerProvider(ClientRegistrationRepository clientRegistrationRepository,
                        OAuth2AuthorizedClientService authorizedClientService,
                        ObjectProvider<OAuth2AccessTokenResponseClient<OAuth2ClientCredentialsGrantRequest>> accessTokenResponseClient) {
            // getIfAvailable yields null when no client-credentials access token response client
            // bean exists, so the provider is then constructed with null for it.
            return new OAuth2RemoteHttpClientHttpRequestCustomizerProvider(clientRegistrationRepository, authorizedClientService, accessTokenResponseClient.getIfAvailable());
        }
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnBean(ClientRegistrationRepository.class)
    public static class OAuthCurrentUserRemoteHttpConfiguration {

        /**
         * Built on the ClientRegistrationRepository; an application-defined
         * OidcAuthorizedClientRepository replaces it.
         */
        @Bean
        @ConditionalOnMissingBean
        public OidcAuthorizedClientRepository oidcAuthorizedClientRepository(ClientRegistrationRepository clientRegistrationRepository) {
            return new InMemoryOidcAuthorizedClientRepository(clientRegistrationRepository);
        }

        /**
         * The condition checks for a bean named
         * oauth2CurrentUserRemoteHttpClientHttpRequestCustomizerProvider, while this method
         * registers under its own method name, so only a bean with the condition's name suppresses
         * it.
         */
        @Bean
        @ConditionalOnMissingBean(name = "oauth2CurrentUserRemoteHttpClientHttpRequestCustomizerProvider")
        public TypeBasedRemoteHttpClientHttpRequestCustomizerProvider oauth2CurrentUserRemoteHttpRequestCustomizer(OidcAuthorizedClientRepository oidcAuthorizedClientRepository,
                ObjectProvider<IdTokenFactory> idTokenFactory,
                OAuth2AuthorizedClientRepository authorizedClientRepository) {
            // When no IdTokenFactory bean exists, for example because JwtDecoderFactory is not on
            // the classpath, a new FallbackIdTokenFactory is created just for this provider.
            return new OAuth2CurrentUserRemoteHttpClientHttpRequestCustomizerProvider(oidcAuthorizedClientRepository, idTokenFactory.getIfAvailable(FallbackIdTokenFactory::new), authorizedClientRepository);
        }
    }

    /**
     * Backs off when any IdTokenFactory bean already exists, so an application's own factory takes
     * precedence; the class condition keeps JwtIdTokenFactory from being created without Spring
     * Security's JWT support.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(JwtDecoderFactory.class)
    @ConditionalOnMissingBean(IdTokenFactory.class)
    public static class IdTokenFactoryConfiguration {

        @Bean
        public IdTokenFactory designIdTokenFactory() {
            return new JwtIdTokenFactory();
        }
    }
}
