/*
 * Deploys palette resources through the engine's palette repository service, building one named
 * deployment per tenant in autoDeployTenants, with duplicate filtering and cache refresh requested
 * on the builder. It is chosen under the "default" mode and inherits locking and mode handling
 * from its base.
 */
package com.jalvibex.design.engine.spring.autodeployment;

import com.jalvibex.design.engine.DesignEngine;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDeploymentBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.spring.CommonAutoDeploymentProperties;
import org.springframework.core.io.Resource;

public class DefaultAutoDeploymentStrategy extends AbstractDesignAutoDeploymentStrategy {

    public static final String DEPLOYMENT_MODE = "default";
    /**
     * Holds only "default", so deployResourcesInternal deploys once, for tenant "default".
     */
    protected final Set<String> autoDeployTenants = Collections.singleton("default");

    public DefaultAutoDeploymentStrategy() {
        super();
    }

    public DefaultAutoDeploymentStrategy(CommonAutoDeploymentProperties deploymentProperties) {
        super(deploymentProperties);
    }

    @Override
    protected String getDeploymentMode() {
        return DEPLOYMENT_MODE;
    }

    @Override
    protected void deployResourcesInternal(String deploymentNameHint, Resource[] resources,
            DesignEngine engine) {
        PaletteRepositoryService paletteRepositoryService = engine.getPaletteRepositoryService();
        if (autoDeployTenants.isEmpty()) {
            deploy(deploymentNameHint, resources, paletteRepositoryService, null);

        } else {
            autoDeployTenants.forEach(tenantId -> deploy(deploymentNameHint, resources, paletteRepositoryService, tenantId));
        }
    }

    protected void deploy(String deploymentName, Resource[] resources, PaletteRepositoryService paletteRepositoryService, String tenantId) {
        // An empty or null tenant leaves the builder's tenant unset and changes only the log
        // message.
        boolean hasTenantId = StringUtils.isNotEmpty(tenantId);
        if (hasTenantId) {
            logger.info("Deploying {} palettes for tenant {} ...", deploymentName, tenantId);
        } else {
            logger.info("Deploying {} palettes...", deploymentName);
        }

        try {
            PaletteDeploymentBuilder deploymentBuilder = paletteRepositoryService.createDeployment()
                    .enableDuplicateFiltering()
                    .refreshCacheIfDuplicate()
                    .name(deploymentName);

            if (hasTenantId) {
                deploymentBuilder.tenantId(tenantId);
            }

            // Each stream is closed as soon as it has been added; an IOException while opening or
            // closing any resource aborts before deploy, so this call deploys nothing partial.
            for (Resource resource : resources) {
                try (InputStream inputStream = resource.getInputStream()) {
                    // Entry names come from the inherited determineResourceName.
                    deploymentBuilder.addInputStream(determineResourceName(resource), inputStream);
                }
            }
            deploymentBuilder.deploy();
        } catch (IOException e) {
            // Wrapping the failure as unchecked lets it escape the override, which declares no
            // checked exceptions.
            throw new UncheckedIOException("Failed to get inputstream for palette definition", e);
        }
    }
}
