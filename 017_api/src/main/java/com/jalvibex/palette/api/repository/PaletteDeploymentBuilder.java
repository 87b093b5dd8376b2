/*
 * Collects resources and deployment metadata through chained calls, then deploy() produces the
 * PaletteDeployment. Resources can come from streams, the classpath, strings or bytes.
 */
package com.jalvibex.palette.api.repository;

import java.io.InputStream;

public interface PaletteDeploymentBuilder {

    PaletteDeploymentBuilder addInputStream(String resourceName, InputStream inputStream);
    PaletteDeploymentBuilder addClasspathResource(String resource);
    PaletteDeploymentBuilder addString(String resourceName, String text);
    PaletteDeploymentBuilder addBytes(String resourceName, byte[] bytes);

    PaletteDeploymentBuilder name(String name);
    PaletteDeploymentBuilder category(String category);
    PaletteDeploymentBuilder key(String key);
    PaletteDeploymentBuilder tenantId(String tenantId);
    PaletteDeploymentBuilder parentDeploymentId(String parentDeploymentId);

    /**
     * Opt-in switches for handling a deployment that duplicates an earlier one; they only affect
     * the final deploy() call.
     */
    PaletteDeploymentBuilder enableDuplicateFiltering();
    PaletteDeploymentBuilder refreshCacheIfDuplicate();

    /**
     * Call this last, after every resource and attribute has been added.
     */
    PaletteDeployment deploy();
}
