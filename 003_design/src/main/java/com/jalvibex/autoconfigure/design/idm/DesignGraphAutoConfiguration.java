/*
 * Makes Microsoft Graph the design engine's identity source when flowable.design.idm.service-type
 * is microsoft-graph and a DesignEngineConfiguration bean exists. A DesignGraphConfiguration is
 * built from the HTTP client, a token provider and the bound user and group properties, and
 * optional extension beans are injected into it. A Consumer bean then replaces the engine's
 * identity query service with a Graph-backed one that uses the engine's ObjectMapper and the
 * configured base URL. The nested configuration supplies the token provider from an OAuth2 client
 * registration; without it, another GraphAccessTokenProvider bean is needed unless a
 * DesignGraphConfiguration bean is already defined.
 */
package com.jalvibex.autoconfigure.design.idm;

import com.jalvibex.autoconfigure.design.DesignEngineAutoConfiguration;
import com.jalvibex.autoconfigure.design.security.oauth2.client.DesignOAuth2ClientAutoConfiguration;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.microsoft.graph.DesignGraphGroupProperties;
import com.jalvibex.design.engine.api.idm.microsoft.graph.DesignGraphUserProperties;
import com.jalvibex.design.engine.impl.idm.microsoft.graph.DesignGraphConfiguration;
import com.jalvibex.design.engine.impl.idm.microsoft.graph.DesignGraphIdentityQueryService;
import com.jalvibex.design.engine.impl.idm.microsoft.graph.DesignGroupGraphValueMapper;
import com.jalvibex.design.engine.impl.idm.microsoft.graph.DesignUserGraphValueMapper;
import com.jalvibex.microsoft.graph.api.GraphAccessTokenProvider;
import com.jalvibex.microsoft.graph.api.GraphGroupIdsProvider;
import com.jalvibex.microsoft.graph.api.GraphGroupTenantIdProvider;
import com.jalvibex.microsoft.graph.api.GraphUserTenantIdProvider;

import java.util.function.Consumer;

import org.flowable.http.common.api.client.FlowableHttpClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

/**
 * Ordered after the engine and OAuth2 client auto-configurations so that the bean conditions here
 * and in the nested class can see the beans those define.
 */
@AutoConfiguration(after = {
        DesignEngineAutoConfiguration.class,
        DesignOAuth2ClientAutoConfiguration.class,
})
@ConditionalOnBean(DesignEngineConfiguration.class)
@EnableConfigurationProperties({ DesignGraphClientProperties.class })
@ConditionalOnProperty(prefix = "flowable.design.idm", name = "service-type", havingValue = "microsoft-graph")
public class DesignGraphAutoConfiguration {

    // Backs off when the application defines its own DesignGraphConfiguration; in that case none
    // of the optional beans below are applied by this method.
    @Bean
    @ConditionalOnMissingBean
    public DesignGraphConfiguration designGraphConfiguration(
            FlowableHttpClient flowableHttpClient,
            GraphAccessTokenProvider graphAccessTokenProvider,
            DesignGraphUserProperties userProperties,
            DesignGraphGroupProperties groupProperties,
            ObjectProvider<GraphUserTenantIdProvider> userTenantIdProvider,
            ObjectProvider<GraphGroupTenantIdProvider> groupTenantIdProvider,
            ObjectProvider<GraphGroupIdsProvider> groupIdsProvider,
            ObjectProvider<DesignUserGraphValueMapper> userValueMapper,
            ObjectProvider<DesignGroupGraphValueMapper> groupValueMapper
    ) {
        DesignGraphConfiguration configurationApi = new DesignGraphConfiguration(flowableHttpClient, graphAccessTokenProvider, userProperties, groupProperties);

        // ifUnique calls the setter only when exactly one candidate, or a primary one, exists;
        // with none or several ambiguous candidates the setter is skipped and the configuration
        // keeps its own default.
        userTenantIdProvider.ifUnique(configurationApi::setUserTenantIdProvider);
        groupTenantIdProvider.ifUnique(configurationApi::setGroupTenantIdProvider);
        groupIdsProvider.ifUnique(configurationApi::setGroupIdsProvider);
        userValueMapper.ifUnique(configurationApi::setUserValueMapper);
        groupValueMapper.ifUnique(configurationApi::setGroupValueMapper);

        return configurationApi;
    }

    // Guarded by bean name, not type, so any bean named graphIdmEngineConfigurer replaces this
    // one.
    @Bean
    @ConditionalOnMissingBean(name = "graphIdmEngineConfigurer")
    public Consumer<DesignEngineConfiguration> graphIdmEngineConfigurer(DesignGraphConfiguration configurationApi,
            DesignGraphClientProperties graphClientProperties) {

        // The lambda runs later against the engine configuration, so the ObjectMapper is read from
        // the engine at that moment rather than when this bean is created.
        return engineConfiguration -> {
            engineConfiguration.setIdentityQueryService(new DesignGraphIdentityQueryService(configurationApi, 
                    engineConfiguration.getObjectMapper(), graphClientProperties.getBaseUrl()));
        };
    }

    // Returns an empty instance; Spring binds the flowable.design.idm.microsoft-graph.user.*
    // properties onto it after the method returns.
    @Bean
    @ConfigurationProperties(prefix = "flowable.design.idm.microsoft-graph.user")
    public DesignGraphUserProperties flowableGraphUserProperties() {
        return new DesignGraphUserProperties();
    }

    @Bean
    @ConfigurationProperties(prefix = "flowable.design.idm.microsoft-graph.group")
    public DesignGraphGroupProperties flowableGraphGroupProperties() {
        return new DesignGraphGroupProperties();
    }

    // Both conditions must hold: a ClientRegistrationRepository bean exists and the
    // registration-id property is set to any value other than false.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnBean(ClientRegistrationRepository.class)
    @ConditionalOnProperty(prefix = "flowable.design.idm.microsoft-graph.client", name = "registration-id")
    public static class MSGraphClientRegistrationRepositoryConfiguration {

        @Bean
        public GraphAccessTokenProvider clientRegistrationRepositoryMSGraphAccessTokenProvider(
                ClientRegistrationRepository clientRegistrationRepository,
                OAuth2AuthorizedClientService authorizedClientService,
                DesignGraphClientProperties properties) {
            // The id comes from DesignGraphClientProperties; a blank value fails in the provider's
            // constructor and so stops context startup.
            return new DesignClientRegistrationRepositoryMSGraphAccessTokenProvider(clientRegistrationRepository, authorizedClientService, properties.getRegistrationId());
        }

    }

}
