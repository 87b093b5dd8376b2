/*
 * Collects a project id, a bundle hash and named resource bytes, then build runs without returning
 * anything.
 */
package com.jalvibex.design.engine.api.customcomponent;

public interface CustomComponentBundleBuilder {

    CustomComponentBundleBuilder projectId(String projectId);

    CustomComponentBundleBuilder bundleHash(String bundleHash);

    CustomComponentBundleBuilder addBundleResource(String resourceName, byte[] resourceBytes);

    void build();

}
