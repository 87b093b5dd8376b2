/*
 * Spring Boot auto-configuration that, in a servlet web application where the Flowable
 * `ContentTypeResolver` class is present, registers separate `DispatcherServlet`s for the palette
 * and design REST APIs. Each servlet runs in its own child web context whose parent is the main
 * application context. The shared base class holds that parent context and an optional multipart
 * setting, then turns servlet properties into a registration. The design part also adds
 * current-user providers and enhancers, a property-selected content media type resolver, extra
 * MyBatis mappers for the design engine and a salesforce generator feature flag. Running after the
 * license and design engine auto-configurations lets the `@ConditionalOnBean` checks see beans
 * those configurations define.
 */
package com.jalvibex.autoconfigure.design.rest;

import com.jalvibex.autoconfigure.design.DesignEngineAutoConfiguration;
import com.jalvibex.autoconfigure.design.frontend.FrontendDeploymentFeaturesProvider;
import com.jalvibex.autoconfigure.design.frontend.FrontendProperties;
import com.jalvibex.autoconfigure.design.license.DesignLicenseAutoConfiguration;
import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties;
import com.jalvibex.autoconfigure.design.properties.FlowablePaletteProperties;
import com.jalvibex.autoconfigure.design.security.FlowableDesignSecurityProperties;
import com.jalvibex.autoconfigure.design.servlet.DesignEngineRestConfiguration;
import com.jalvibex.autoconfigure.design.servlet.PaletteEngineRestConfiguration;
import com.jalvibex.design.engine.DesignEngine;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.rest.service.api.DesignEngineRestMarker;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.user.DesignCurrentUserEnhancer;
import com.jalvibex.design.rest.service.api.user.DesignIdentityQueryServiceCurrentUserProvider;
import com.jalvibex.design.rest.service.api.user.DesignSecurityScopeCurrentUserProvider;
import com.jalvibex.design.rest.service.api.user.WorkspaceCurrentUserEnhancer;
import com.jalvibex.design.rest.service.api.util.ContentMediaTypeResolver;
import com.jalvibex.design.rest.service.api.util.TikaAutoDetectParserContentMediaTypeResolver;
import com.jalvibex.design.rest.service.api.util.TikaDetectorContentMediaTypeResolver;
import com.jalvibex.license.LicenseCheckService;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.rest.service.api.PaletteEngineRestMarker;

import jakarta.servlet.MultipartConfigElement;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.function.Consumer;

import org.flowable.common.rest.resolver.ContentTypeResolver;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(ContentTypeResolver.class)
@ConditionalOnWebApplication
@AutoConfigureAfter({ DesignLicenseAutoConfiguration.class, DesignEngineAutoConfiguration.class })
@EnableConfigurationProperties({
        FlowableDesignSecurityProperties.class
})
public class RestApiAutoConfiguration {

    // Base for both servlet configurations: Spring injects the context and optional multipart
    // config before any `@Bean` method calls `registerServlet`.
    protected abstract static class BaseRestApiConfiguration implements ApplicationContextAware {

        /**
         * Becomes the parent of each servlet's child context.
         */
        protected ApplicationContext applicationContext;
        /**
         * Stays null when no `MultipartConfigElement` bean exists, because the optional setter is
         * then never called.
         */
        protected MultipartConfigElement multipartConfigElement;

        @Override
        public void setApplicationContext(ApplicationContext applicationContext) {
            this.applicationContext = applicationContext;
        }

        @Autowired(required = false)
        public void setMultipartConfigElement(MultipartConfigElement multipartConfigElement) {
            this.multipartConfigElement = multipartConfigElement;
        }
        
        /**
         * Builds a child context from `baseConfig` plus any `additionalConfig` classes, wraps it
         * in a `DispatcherServlet` and maps it under the configured path with the configured name
         * and load-on-startup value.
         */
        protected ServletRegistrationBean<DispatcherServlet> registerServlet(FlowablePaletteProperties.FlowableServlet servletProperties, 
                Class<?> baseConfig, Class<?> ... additionalConfig) {
            AnnotationConfigWebApplicationContext dispatcherServletConfiguration = new AnnotationConfigWebApplicationContext();
            // The parent link lets controllers in the child context inject engine services and
            // other beans from the main context.
            dispatcherServletConfiguration.setParent(this.applicationContext);
            dispatcherServletConfiguration.register(baseConfig);
            // `register` rejects an empty array of component classes, so extra classes are
            // registered only when some were passed.
            if (additionalConfig.length > 0) {
                dispatcherServletConfiguration.register(additionalConfig);
            }

            DispatcherServlet servlet = new DispatcherServlet(dispatcherServletConfiguration);
            // Only this servlet's own handler mapping is used, rather than every `HandlerMapping`
            // bean found in the context and its ancestors, so the main context's mappings don't
            // leak into this API.
            servlet.setDetectAllHandlerMappings(false);

            String path = servletProperties.getPath();
            String urlMapping = path.endsWith("/") ? path + "*" : path + "/*";
            ServletRegistrationBean<DispatcherServlet> registrationBean = new ServletRegistrationBean<>(servlet, urlMapping);
            registrationBean.setName(servletProperties.getName());
            registrationBean.setLoadOnStartup(servletProperties.getLoadOnStartup());
            registrationBean.setAsyncSupported(true); // async supported by default

            // The multipart limits apply only when a bean supplied them; otherwise the
            // registration keeps its defaults.
            if(multipartConfigElement != null) {
                registrationBean.setMultipartConfig(multipartConfigElement);
            }
            
            return registrationBean;
        }
        
    }
    
    // Active only when the palette REST classes are on the classpath and a
    // `PaletteRepositoryService` bean exists.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(PaletteEngineRestMarker.class)
    @ConditionalOnBean(PaletteRepositoryService.class)
    @EnableConfigurationProperties({
            FlowablePaletteProperties.class
    })
    public static class PaletteRestApiConfiguration extends BaseRestApiConfiguration {
        
        // Palette servlet context built from `PaletteEngineRestConfiguration` alone.
        @Bean
        public ServletRegistrationBean<DispatcherServlet> paletteServlet(FlowablePaletteProperties properties) {
            return registerServlet(properties.getServlet(), PaletteEngineRestConfiguration.class);
        }
        
    }
    
    // Active only when the design REST classes are on the classpath and a `DesignEngine` bean
    // exists; the imports add the info contributor and current-user enhancer configurations.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(DesignEngineRestMarker.class)
    @ConditionalOnBean(DesignEngine.class)
    @Import({
            DesignInfoContributorConfiguration.class,
            DesignCurrentUserEnhancersConfiguration.AccessTokenConfiguration.class,
            DesignCurrentUserEnhancersConfiguration.LicenseDbStoreConfiguration.class
    })
    @EnableConfigurationProperties({
            FlowablePaletteProperties.class
    })
    public static class DesignRestApiConfiguration extends BaseRestApiConfiguration {
        
        // Each available `DesignRestConfigurationProvider` contributes one extra configuration
        // class to the servlet context, in provider stream order; with no providers the array is
        // empty and only `DesignEngineRestConfiguration` is registered.
        @Bean
        ServletRegistrationBean<DispatcherServlet> designServlet(FlowableDesignProperties properties,
                ObjectProvider<DesignRestConfigurationProvider> restConfigurationProviders) {
            return registerServlet(properties.getServlet(), DesignEngineRestConfiguration.class,
                    restConfigurationProviders.stream().map(DesignRestConfigurationProvider::getConfiguration).toArray(Class<?>[]::new));
        }

        // An explicit `salesforceGenerator=false` among the frontend features always reports the
        // feature as off. A missing, true or null entry, or no `FrontendProperties` bean at all,
        // falls through to the license check.
        @Bean
        public FrontendDeploymentFeaturesProvider salesforceFrontendFeaturesProvider(
            LicenseCheckService licenseCheckService,
            ObjectProvider<FrontendProperties> frontendPropertiesProvider
        ) {
            FrontendProperties frontendProperties = frontendPropertiesProvider.getIfAvailable();
            if (frontendProperties != null) {
                Boolean salesforceGeneratorEnabled = frontendProperties.getFeatures().get("salesforceGenerator");

                if (Boolean.FALSE.equals(salesforceGeneratorEnabled)) {
                    return () -> Collections.singletonMap("salesforceGenerator", false);
                }
            }

            // The license is checked each time the provider is called, not once at bean creation,
            // so a license change shows up on the next call.
            return () -> Collections.singletonMap("salesforceGenerator", licenseCheckService.isValid(DesignFlowableProduct.SALESFORCE));
        }

        @Bean
        public DesignIdentityQueryServiceCurrentUserProvider designIdentityQueryServiceCurrentUserProvider(DesignIdentityQueryService identityQueryService) {
            return new DesignIdentityQueryServiceCurrentUserProvider(identityQueryService);
        }
        
        @Bean
        public DesignSecurityScopeCurrentUserProvider designSecurityScopeCurrentUserProvider() {
            return new DesignSecurityScopeCurrentUserProvider();
        }
        
        @Bean
        public WorkspaceCurrentUserEnhancer workspaceCurrentUserEnhancer(DesignManagementService managementService, DesignIdentityService identityService) {
            return new WorkspaceCurrentUserEnhancer(managementService, identityService);
        }
        
        // Used when "flowable.design.content-type-resolver" is unset or "default". It backs off if
        // any `ContentMediaTypeResolver` bean is already defined.
        @Bean
        @ConditionalOnMissingBean
        @ConditionalOnProperty(prefix = "flowable.design", name = "content-type-resolver", havingValue = "default", matchIfMissing = true)
        public ContentMediaTypeResolver flowableDefaultContentMediaTypeResolver() {
            return new TikaDetectorContentMediaTypeResolver();
        }
        
        // Chosen with the value "tika-auto-detect-parser". The two resolver beans exclude each
        // other by property value, and any other value creates neither.
        @Bean
        @ConditionalOnMissingBean
        @ConditionalOnProperty(prefix = "flowable.design", name = "content-type-resolver", havingValue = "tika-auto-detect-parser")
        public ContentMediaTypeResolver flowableTikaAutoDetectParserContentMediaTypeResolver() {
            return new TikaAutoDetectParserContentMediaTypeResolver();
        }
        
        // Adds three mapper XML resources to the design engine configuration, creating an ordered
        // set first if none exists. A bean with the same name replaces this consumer entirely.
        @Bean
        @ConditionalOnMissingBean(name = "designRestEngineConfigurer")
        public Consumer<DesignEngineConfiguration> designRestEngineConfigurer() {
            return engineConfiguration -> {
                if (engineConfiguration.getCustomMybatisXMLMappers() == null) {
                    engineConfiguration.setCustomMybatisXMLMappers(new LinkedHashSet<>());
                }
                
                // Being a set, paths that are already present are not added twice.
                engineConfiguration.getCustomMybatisXMLMappers().add("com/jalvibex/design/rest/service/api/plugin/PluginModelUsageMapper.xml");
                engineConfiguration.getCustomMybatisXMLMappers().add("com/jalvibex/design/rest/service/api/model/ModelRelationSummaryMapper.xml");
                engineConfiguration.getCustomMybatisXMLMappers().add("com/jalvibex/design/rest/service/api/model/ModelValidationSummaryMapper.xml");
            };
        }
        
        // Backs off only for a bean with this exact name, so other `DesignCurrentUserEnhancer`
        // beans can coexist with it.
        @Bean
        @ConditionalOnMissingBean(name = "designCurrentUserAvailableApplicationsEnhancer")
        public DesignCurrentUserEnhancer designCurrentUserAvailableApplicationsEnhancer(FlowableDesignProperties properties) {
            return new DesignPropertiesAvailableApplicationsCurrentUserEnhancer(properties);
        }
        
    }

}
