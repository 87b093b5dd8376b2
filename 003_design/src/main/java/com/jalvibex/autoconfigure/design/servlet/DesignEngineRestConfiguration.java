/*
 * Builds the default Spring beans for the design REST API on top of the dispatcher setup it
 * imports. These include exception advice, export writers, permission services, the REST
 * interceptor, connector services and the MCP discovery service. Almost every bean steps aside
 * when the application defines its own, so any default can be replaced. Permission beans form a
 * chain: the workspace service feeds the model service, and both feed the interceptor. The main
 * component scan skips five API subpackages. Each is scanned only by its nested configuration, and
 * only when a matching property is "true", so those endpoints are off by default.
 */
package com.jalvibex.autoconfigure.design.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.autoconfigure.design.properties.FlowableDesignServiceMcpProperties;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.impl.language.LanguageProvider;
import com.jalvibex.design.rest.service.api.DesignAuditInterceptor;
import com.jalvibex.design.rest.service.api.DesignEngineRestMarker;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.ExportContentWriter;
import com.jalvibex.design.rest.service.api.abbyy.ModelingAbbyyService;
import com.jalvibex.design.rest.service.api.agent.ModelingAgentResource;
import com.jalvibex.design.rest.service.api.agent.ModelingAgentService;
import com.jalvibex.design.rest.service.api.customcomponent.BaseCustomComponentResource;
import com.jalvibex.design.rest.service.api.exception.DesignExceptionHandlerAdvice;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionServiceImpl;
import com.jalvibex.design.rest.service.api.model.ModelPermissionService;
import com.jalvibex.design.rest.service.api.model.ModelPermissionServiceImpl;
import com.jalvibex.design.rest.service.api.model.attributes.ModelWithAttributes;
import com.jalvibex.design.rest.service.api.model.attributes.ModelWithAttributesExcelExportWriter;
import com.jalvibex.design.rest.service.api.model.data.DataModelExportWriter;
import com.jalvibex.design.rest.service.api.model.generator.salesforce.SalesforceConnectionService;
import com.jalvibex.design.rest.service.api.model.service.mcp.McpDiscoveryService;
import com.jalvibex.design.rest.service.api.model.service.mcp.McpDiscoveryServiceNotAvailable;
import com.jalvibex.design.rest.service.api.model.service.mcp.McpSdkDiscoveryService;
import com.jalvibex.design.rest.service.api.model.translation.Translation;
import com.jalvibex.design.rest.service.api.model.translation.TranslationsExcelExportWriter;
import com.jalvibex.design.rest.service.api.powerautomate.ModelingPowerAutomateService;
import com.jalvibex.design.rest.service.api.search.ModelingSearchResource;
import com.jalvibex.design.rest.service.api.search.ModelingSearchService;
import com.jalvibex.design.rest.service.api.security.DefaultDesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.security.token.AuthTokenProvider;
import com.jalvibex.design.rest.service.api.security.token.OAuth2ClientAuthTokenProviderService;
import com.jalvibex.design.rest.service.api.service.InvokeServiceResource;
import com.jalvibex.design.rest.service.api.service.InvokeServiceService;
import com.jalvibex.design.rest.service.api.tutorial.AbstractTutorialResource;
import com.jalvibex.design.rest.service.api.tutorial.DesignTutorialCurrentUserEnhancer;
import com.jalvibex.design.rest.service.api.user.DesignCurrentUserAccessTokenResourceService;
import com.jalvibex.design.rest.service.api.user.DesignCurrentUserEnhancer;
import com.jalvibex.design.rest.service.api.user.DesignIdentityCurrentUserAccessTokenResourceService;
import com.jalvibex.license.LicenseCheckService;

import java.util.Collection;

import org.flowable.http.common.api.client.FlowableHttpClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2ClientCredentialsGrantRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.web.bind.annotation.ControllerAdvice;

/**
 * Default auto-configuration for the Flowable Design REST API Servlet-based application.
 */
@Configuration(proxyBeanMethods = false)
@Import(DispatcherServletConfiguration.class)
@EnableConfigurationProperties(FlowableDesignServiceMcpProperties.class)
@ComponentScan(basePackageClasses = DesignEngineRestMarker.class, excludeFilters = {
    @ComponentScan.Filter(ControllerAdvice.class),
    @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com\\.jalvibex\\.design\\.rest\\.service\\.api\\.customcomponent\\..*"),
    @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com\\.jalvibex\\.design\\.rest\\.service\\.api\\.tutorial\\..*"),
    @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com\\.jalvibex\\.design\\.rest\\.service\\.api\\.service\\..*"),
    @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com\\.jalvibex\\.design\\.rest\\.service\\.api\\.search\\..*"),
    @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com\\.jalvibex\\.design\\.rest\\.service\\.api\\.agent\\..*"),
})
public class DesignEngineRestConfiguration {

    // Spring sorts advice by ascending order value. At -10 this advice comes after the license
    // advice (-20) and before the base advice (0).
    public static final int DESIGN_EXCEPTION_HANDLER_ADVICE_ORDER = -10;
    // The name doubles as the override key: a bean registered under this name turns off the
    // default below.
    public static final String DESIGN_EXCEPTION_HANDLER_ADVICE_BEAN_NAME = "designExceptionHandlerAdvice";

    // The scan above excludes classes annotated with @ControllerAdvice, so this advice is
    // registered only here, with its explicit order.
    @Bean(DESIGN_EXCEPTION_HANDLER_ADVICE_BEAN_NAME)
    @Order(DESIGN_EXCEPTION_HANDLER_ADVICE_ORDER)
    @ConditionalOnMissingBean(name = DESIGN_EXCEPTION_HANDLER_ADVICE_BEAN_NAME)
    public DesignExceptionHandlerAdvice designExceptionHandlerAdvice() {
        return new DesignExceptionHandlerAdvice();
    }

    // The missing-bean check here uses the method's return type, while the two writers below check
    // by name. Defining any of the three lets the others stay in place.
    @Bean
    @ConditionalOnMissingBean
    public ExportContentWriter<Collection<ModelVariableInfo>> dataModelExportWriter() {
        return new DataModelExportWriter();
    }

    // The language provider comes from the context and is passed to the writer when it is built.
    @Bean
    @ConditionalOnMissingBean(name = "translationsExcelExportWriter")
    public ExportContentWriter<Collection<Translation>> translationsExcelExportWriter(LanguageProvider languageProvider) {
        return new TranslationsExcelExportWriter(languageProvider);
    }

    @Bean
    @ConditionalOnMissingBean(name = "appAttributesExcelExportWriter")
    public ExportContentWriter<Collection<ModelWithAttributes>> appAttributesExcelExportWriter() {
        return new ModelWithAttributesExcelExportWriter();
    }

    // First link of the permission chain, built from the management service. Replacing it also
    // changes what the model permission service and the interceptor receive.
    @Bean
    @ConditionalOnMissingBean
    public WorkspacePermissionService workspacePermissionService(DesignManagementService managementService) {
        return new WorkspacePermissionServiceImpl(managementService);
    }

    // Combines workspace permissions with the engine configuration, so a custom workspace service
    // flows into model checks without redefining this bean.
    @Bean
    @ConditionalOnMissingBean
    public ModelPermissionService modelPermissionService(WorkspacePermissionService workspacePermissionService, DesignEngineConfiguration designEngineConfiguration) {
        return new ModelPermissionServiceImpl(workspacePermissionService, designEngineConfiguration);
    }

    // The interceptor receives both permission services created above, or the application's
    // replacements for them.
    @Bean
    @ConditionalOnMissingBean
    public DesignRestApiInterceptor designRestApiInterceptor(ModelPermissionService modelPermissionService, WorkspacePermissionService workspacePermissionService) {
        return new DefaultDesignRestApiInterceptor(modelPermissionService, workspacePermissionService);
    }

    @Bean
    @ConditionalOnMissingBean
    public DesignCurrentUserAccessTokenResourceService currentUserAccessTokenResourceService(DesignIdentityService identityService,
        ObjectProvider<DesignAuditInterceptor> auditInterceptorProvider) {

        // getIfAvailable returns null when no DesignAuditInterceptor bean exists, so the service
        // is built without auditing. It throws if several candidates exist and none is primary.
        return new DesignIdentityCurrentUserAccessTokenResourceService(identityService, auditInterceptorProvider.getIfAvailable());
    }

    @Bean
    @ConditionalOnMissingBean
    public SalesforceConnectionService salesforceConnectionService(ObjectProvider<AuthTokenProvider> authTokenProvider, ObjectMapper objectMapper,
        FlowableHttpClient httpClient, LicenseCheckService licenseCheckService) {
        // The token provider is optional and resolves to null when no AuthTokenProvider bean is
        // defined.
        return new SalesforceConnectionService(authTokenProvider.getIfAvailable(), objectMapper, httpClient, licenseCheckService);
    }

    // Active only when both a client registration repository and an authorized client service
    // exist, which usually means Spring Security OAuth2 client support is configured.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnBean({ ClientRegistrationRepository.class, OAuth2AuthorizedClientService.class })
    public static class OAuth2ClientSecurityConfiguration {

        @Bean
        public OAuth2ClientAuthTokenProviderService oAuth2ClientAuthTokenProviderService(ClientRegistrationRepository clientRegistrationRepository,
            OAuth2AuthorizedClientService authorizedClientService,
            ObjectProvider<OAuth2AccessTokenResponseClient<OAuth2ClientCredentialsGrantRequest>> accessTokenResponseClient) {

            // A missing access token response client is passed on as null.
            return new OAuth2ClientAuthTokenProviderService(clientRegistrationRepository, authorizedClientService,
                accessTokenResponseClient.getIfAvailable());
        }

    }

    // Both connector services here and below are built from the same engine configuration and
    // license check service.
    @Bean
    @ConditionalOnMissingBean
    public ModelingAbbyyService abbyyConnectionService(DesignEngineConfiguration engineConfiguration, LicenseCheckService licenseCheckService) {
        return new ModelingAbbyyService(engineConfiguration, licenseCheckService);
    }

    @Bean
    @ConditionalOnMissingBean
    public ModelingPowerAutomateService modelingPowerAutomateService(DesignEngineConfiguration engineConfiguration, LicenseCheckService licenseCheckService) {
        return new ModelingPowerAutomateService(engineConfiguration, licenseCheckService);
    }

    // Scans the search package, which the main scan excludes, only when
    // flowable.design.indexing.enable-query-test=true. A missing property counts as false.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "flowable.design.indexing", name = "enable-query-test", havingValue = "true", matchIfMissing = false)
    @ComponentScan(basePackageClasses = ModelingSearchResource.class)
    public static class ModelingSearchRestConfiguration {

        /**
         * Registered only together with the search resources, because it sits in the same
         * conditional configuration.
         */
        @Bean
        @ConditionalOnMissingBean
        public ModelingSearchService modelingSearchService(DesignEngineConfiguration engineConfiguration, LicenseCheckService licenseCheckService, ObjectMapper objectMapper) {
            return new ModelingSearchService(engineConfiguration, licenseCheckService, objectMapper);
        }
    }

    // Enabled only by flowable.design.service-registry.enable-service-test=true. Otherwise neither
    // the invoke-service resources nor this service exist.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "flowable.design.service-registry", name = "enable-service-test", havingValue = "true", matchIfMissing = false)
    @ComponentScan(basePackageClasses = InvokeServiceResource.class)
    public static class InvokeServiceRestConfiguration {

        @Bean
        @ConditionalOnMissingBean
        public InvokeServiceService invokeServiceService(DesignEngineConfiguration engineConfiguration, LicenseCheckService licenseCheckService) {
            return new InvokeServiceService(engineConfiguration, licenseCheckService);
        }
    }

    // Enabled only by flowable.design.agent.enable-agent-test=true, which scans the agent package
    // and registers the agent service.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "flowable.design.agent", name = "enable-agent-test", havingValue = "true", matchIfMissing = false)
    @ComponentScan(basePackageClasses = ModelingAgentResource.class)
    public static class ModelingAgentRestConfiguration {

        @Bean
        @ConditionalOnMissingBean
        public ModelingAgentService modelingAgentService(DesignEngineConfiguration engineConfiguration, LicenseCheckService licenseCheckService) {
            return new ModelingAgentService(engineConfiguration, licenseCheckService);
        }
    }

    // Enabled only by flowable.design.tutorial.enabled=true. Besides the tutorial resources, it
    // adds a current-user enhancer bean.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "flowable.design.tutorial", name = "enabled", havingValue = "true", matchIfMissing = false)
    @ComponentScan(basePackageClasses = AbstractTutorialResource.class)
    public static class TutorialRestConfiguration {

        /**
         * The check is by name, so other DesignCurrentUserEnhancer beans do not stop this one from
         * being created.
         */
        @Bean
        @ConditionalOnMissingBean(name = "designTutorialCurrentUserEnhancer")
        public DesignCurrentUserEnhancer designTutorialCurrentUserEnhancer() {
            return new DesignTutorialCurrentUserEnhancer();
        }
    }

    // Holds no beans; its only job is to scan the custom component package when
    // flowable.design.form-component-development.enabled=true.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "flowable.design.form-component-development", name = "enabled", havingValue = "true", matchIfMissing = false)
    @ComponentScan(basePackageClasses = BaseCustomComponentResource.class)
    public static class CustomComponentRestConfiguration {
    }

    // The whole class is skipped when the application already provides a McpDiscoveryService.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnMissingBean(McpDiscoveryService.class)
    public static class McpDiscoveryServiceConfiguration {

        /**
         * The class check uses a string name, so the condition can be evaluated even when the MCP
         * SDK is absent from the classpath. The discovery flag from the bound properties is passed
         * straight to the service.
         */
        @Bean
        @ConditionalOnClass(name = "io.modelcontextprotocol.client.McpClient")
        public McpDiscoveryService mcpSdkDiscoveryService(ObjectMapper objectMapper,
            FlowableDesignServiceMcpProperties mcpProperties) {
            return new McpSdkDiscoveryService(objectMapper, mcpProperties.isDiscoveryEnabled());
        }

        /**
         * This condition is the exact opposite of the one above, so exactly one of the two beans
         * is registered.
         */
        @Bean
        @ConditionalOnMissingClass("io.modelcontextprotocol.client.McpClient")
        public McpDiscoveryService mcpDiscoveryServiceNotAvailable() {
            return new McpDiscoveryServiceNotAvailable();
        }
    }
}
