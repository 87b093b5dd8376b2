/*
 * Serves the JSON the front end loads: a deploymentFeatures map of boolean flags and an env map.
 * Flags are layered in order, with later writes overriding earlier ones. The configured features
 * come first, then each provider's features, then fixed flags read from Environment properties,
 * then the inline CSS and JS switches. The Environment arrives through setEnvironment after
 * construction and must be set before any request, since both getters read it.
 */
package com.jalvibex.autoconfigure.design.frontend;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
class FlowableDesignFrontendConfigurationController implements EnvironmentAware {

    protected final FrontendProperties frontendProperties;
    protected final Collection<FrontendDeploymentFeaturesProvider> deploymentFeaturesProviders;
    /**
     * Set by Spring through EnvironmentAware; null until that callback runs.
     */
    protected Environment environment;

    public FlowableDesignFrontendConfigurationController(FrontendProperties frontendProperties, Collection<FrontendDeploymentFeaturesProvider> deploymentFeaturesProviders) {
        this.frontendProperties = frontendProperties;
        this.deploymentFeaturesProviders = deploymentFeaturesProviders;
    }

    @GetMapping(value = "/flowable-frontend-configuration", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public Map<String, Object> frontendConfiguration() {
        Map<String, Object> configuration = new LinkedHashMap<>();
        configuration.put("deploymentFeatures", getDeploymentFeatures());
        configuration.put("env", getEnv());
        return configuration;
    }

    protected Map<String, Boolean> getDeploymentFeatures() {
        // Copying into a new LinkedHashMap leaves the configured map unchanged and keeps insertion
        // order in the JSON output.
        Map<String, Boolean> deploymentFeatures = new LinkedHashMap<>(frontendProperties.getFeatures());

        for (FrontendDeploymentFeaturesProvider deploymentFeaturesProvider : deploymentFeaturesProviders) {
            // putAll lets a provider override a configured flag with the same key, and a later
            // provider override an earlier one.
            deploymentFeatures.putAll(deploymentFeaturesProvider.getDeploymentFeatures());
        }

        // These keys are written after the providers, so a value for them from configuration or a
        // provider is always overwritten; each is false when its property is missing, e.g. without
        // flowable.design.tutorial.enabled the tutorial flag is false.
        deploymentFeatures.put("impersonateUser", environment.getProperty("flowable.design.security.impersonate.allowed", Boolean.class, false));
        deploymentFeatures.put("tutorial", environment.getProperty("flowable.design.tutorial.enabled", Boolean.class, false));
        deploymentFeatures.put("formComponentDevelopment", environment.getProperty("flowable.design.form-component-development.enabled", Boolean.class, false));
        deploymentFeatures.put("serviceRegistryTest", environment.getProperty("flowable.design.service-registry.enable-service-test", Boolean.class, false));
        deploymentFeatures.put("queryTest", environment.getProperty("flowable.design.indexing.enable-query-test", Boolean.class, false));
        deploymentFeatures.put("agentTest", environment.getProperty("flowable.design.agent.enable-agent-test", Boolean.class, false));
        // Unlike the flags above, this one is true when the property is unset.
        deploymentFeatures.put("serviceRegistryMcpDiscovery", environment.getProperty("flowable.design.service.mcp.discovery-enabled", Boolean.class, true));

        // Only ever set to true; when the switch is off, the key keeps any value a configured
        // feature or provider gave it, or stays absent.
        if (frontendProperties.isInlineCss()) {
            deploymentFeatures.put("inlineCss", true);
        }

        if (frontendProperties.isInlineJs()) {
            deploymentFeatures.put("inlineJs", true);
        }

        return deploymentFeatures;
    }

    protected Map<String, String> getEnv() {
        Map<String, String> env = new LinkedHashMap<>();

        // The name key is added only when info.env.name is set, so env is serialized as an empty
        // object otherwise.
        String name = environment.getProperty("info.env.name");
        if (name != null) {
            env.put("name", name);
        }

        return env;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
