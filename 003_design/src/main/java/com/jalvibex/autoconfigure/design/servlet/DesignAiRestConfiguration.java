/*
 * Sets up the Design AI REST layer by component-scanning the package of DesignAiRestMarker. It
 * also supplies two default beans: an API interceptor that checks model and workspace permissions
 * through the two injected permission services, and a current-user enhancer for the AI features.
 */
package com.jalvibex.autoconfigure.design.servlet;

import com.jalvibex.design.ai.rest.service.api.DefaultDesignAiRestApiInterceptor;
import com.jalvibex.design.ai.rest.service.api.DesignAiCurrentUserEnhancer;
import com.jalvibex.design.ai.rest.service.api.DesignAiRestApiInterceptor;
import com.jalvibex.design.ai.rest.service.api.DesignAiRestMarker;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.model.ModelPermissionService;
import com.jalvibex.design.rest.service.api.user.DesignCurrentUserEnhancer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@ComponentScan(basePackageClasses = DesignAiRestMarker.class)
public class DesignAiRestConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public DesignAiRestApiInterceptor designAiRestApiInterceptor(ModelPermissionService modelPermissionService, WorkspacePermissionService workspacePermissionService) {
        return new DefaultDesignAiRestApiInterceptor(modelPermissionService, workspacePermissionService);
    }
    
    @Bean
    @ConditionalOnMissingBean(name = "designAiCurrentUserEnhancer")
    public DesignCurrentUserEnhancer designAiCurrentUserEnhancer() {
        return new DesignAiCurrentUserEnhancer();
    }
}
