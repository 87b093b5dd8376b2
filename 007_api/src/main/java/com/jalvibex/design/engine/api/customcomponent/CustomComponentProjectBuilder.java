/*
 * Fluent builder for a new CustomComponentProject: each setter returns the builder and create
 * yields the project. Unlike the update builder, it can set the key and the tenant id.
 */
package com.jalvibex.design.engine.api.customcomponent;

public interface CustomComponentProjectBuilder {

    CustomComponentProjectBuilder key(String key);

    CustomComponentProjectBuilder name(String name);

    CustomComponentProjectBuilder state(String state);

    CustomComponentProjectBuilder uploadedBundleHash(String uploadedBundleHash);

    CustomComponentProjectBuilder installedBundleHash(String installedBundleHash);

    CustomComponentProjectBuilder appKey(String appKey);

    CustomComponentProjectBuilder workspaceKey(String workspaceKey);

    CustomComponentProjectBuilder description(String description);

    CustomComponentProjectBuilder tenantId(String tenantId);

    CustomComponentProject create();

}
