/*
 * Sets up the design web front end when its marker class is on the classpath. It binds the
 * flowable.design.frontend properties, and it exposes the configuration controller, fed by every
 * FrontendDeploymentFeaturesProvider bean. It also registers the Thymeleaf dialect. A nested
 * controller maps the root path to the index view only when an index template exists.
 */
package com.jalvibex.autoconfigure.design.frontend;

import com.jalvibex.design.frontend.FlowableDesignFrontendMarker;
import com.jalvibex.design.frontend.thymeleaf.FlowableDialect;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(FlowableDesignFrontendMarker.class)
public class FlowableDesignFrontendAutoConfiguration {

    @Bean("frontendProperties")
    @ConfigurationProperties(prefix = "flowable.design.frontend")
    public FrontendProperties frontendProperties() {
        return new FrontendProperties();
    }

    @Bean
    public FlowableDesignFrontendConfigurationController flowableDesignFrontendConfigurationController(FrontendProperties frontendProperties, ObjectProvider<FrontendDeploymentFeaturesProvider> deploymentFeaturesProvider) {
        // The providers are collected once here, sorted by @Order, and the controller keeps this
        // fixed list for every request.
        return new FlowableDesignFrontendConfigurationController(frontendProperties, deploymentFeaturesProvider.orderedStream().toList());
    }

    @Bean
    public FlowableDialect flowableThymeleafDialect() {
        return new FlowableDialect();
    }

    /**
     * Active only when classpath:/templates/index.html exists; without it this class maps nothing
     * to the root path.
     */
    @Controller
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnResource(resources = "classpath:/templates/index.html")
    static class FlowableHomeController {

        @GetMapping("/")
        public String home() {
            // Returned as a view name, not a response body, so the template engine renders the
            // index template.
            return "index";
        }
    }
}
