/*
 * Registers the providers that give the design expression context its data: three read JSON
 * classpath resources (function delegates, types and beans), and one is app-scoped. Each
 * resource-based bean gathers the files matching its pattern under a default folder and then under
 * a custom folder, and hands that list and the shared ObjectMapper to its provider. Every bean
 * backs off when a bean of the same name already exists, so an application can replace any single
 * provider.
 */
package com.jalvibex.autoconfigure.design;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.expression.BeanDefinitionProvider;
import com.jalvibex.design.engine.api.expression.FunctionDelegateDefinitionProvider;
import com.jalvibex.design.engine.api.expression.TypeDefinitionProvider;
import com.jalvibex.design.engine.impl.expression.AppScopedBeanDefinitionProvider;
import com.jalvibex.design.engine.impl.expression.ResourceBasedBeanDefinitionProvider;
import com.jalvibex.design.engine.impl.expression.ResourceBasedFunctionDelegateDefinitionProvider;
import com.jalvibex.design.engine.impl.expression.ResourceBasedTypeDefinitionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

/*
 * Configuration class for expressions context data.
 */
@Configuration(proxyBeanMethods = false)
public class DesignExpressionsConfiguration {

    /**
     * Shared by all three resource-based providers; it is the context's ObjectMapper when one
     * exists, otherwise a new ObjectMapper with default settings, so these beans do not require a
     * Jackson bean.
     */
    protected final ObjectMapper objectMapper;

    public DesignExpressionsConfiguration(
            ObjectProvider<ObjectMapper> objectMapper) {
        this.objectMapper = objectMapper.getIfAvailable(ObjectMapper::new);
    }

    @Bean
    @ConditionalOnMissingBean(name = "defaultResourceBasedFunctionDelegateDefinitionProvider")
    public FunctionDelegateDefinitionProvider defaultResourceBasedFunctionDelegateDefinitionProvider(
            @Value("classpath*:/com/jalvibex/design/expressions/default/*.function.delegates.json") Resource[] defaultResources,
            @Value("classpath*:/com/jalvibex/design/expressions/custom/*.function.delegates.json") Resource[] customResources) {
        // Default resources are added before custom ones, so the provider receives them in that
        // order, each group in the order the pattern resolver returned it.
        Collection<Resource> resources = new ArrayList<>();
        Collections.addAll(resources, defaultResources);
        Collections.addAll(resources, customResources);

        return new ResourceBasedFunctionDelegateDefinitionProvider(resources, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean(name = "defaultResourceBasedTypeDefinitionProvider")
    public TypeDefinitionProvider defaultResourceBasedTypeDefinitionProvider(
            @Value("classpath*:/com/jalvibex/design/expressions/default/*.types.json") Resource[] defaultResources,
            @Value("classpath*:/com/jalvibex/design/expressions/custom/*.types.json") Resource[] customResources) {
        // Same default-then-custom gathering, here over the *.types.json files.
        Collection<Resource> resources = new ArrayList<>();
        Collections.addAll(resources, defaultResources);
        Collections.addAll(resources, customResources);

        return new ResourceBasedTypeDefinitionProvider(resources, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean(name = "defaultResourceBasedBeanDefinitionProvider")
    public BeanDefinitionProvider defaultResourceBasedBeanDefinitionProvider(
            @Value("classpath*:/com/jalvibex/design/expressions/default/*.beans.json") Resource[] defaultResources,
            @Value("classpath*:/com/jalvibex/design/expressions/custom/*.beans.json") Resource[] customResources) {
        // Same default-then-custom gathering, here over the *.beans.json files.
        Collection<Resource> resources = new ArrayList<>();
        Collections.addAll(resources, defaultResources);
        Collections.addAll(resources, customResources);

        return new ResourceBasedBeanDefinitionProvider(resources, objectMapper);
    }

    /**
     * Not built from resources; its bean name differs from the resource-based bean provider's, so
     * both BeanDefinitionProvider beans are registered side by side.
     */
    @Bean
    @ConditionalOnMissingBean(name = "appBeanDefinitionProvider")
    public BeanDefinitionProvider appBeanDefinitionProvider() {
        return new AppScopedBeanDefinitionProvider();
    }
}
