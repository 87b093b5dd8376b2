/*
 * Changes the existing project whose id was given to createCustomComponentProjectUpdateBuilder.
 * Key and tenant id cannot be changed here, and update returns the project.
 */
package com.jalvibex.design.engine.api.customcomponent;

public interface CustomComponentProjectUpdateBuilder {

    CustomComponentProjectUpdateBuilder name(String name);

    CustomComponentProjectUpdateBuilder state(String state);

    CustomComponentProjectUpdateBuilder uploadedBundleHash(String uploadedBundleHash);

    CustomComponentProjectUpdateBuilder installedBundleHash(String installedBundleHash);

    CustomComponentProjectUpdateBuilder appKey(String appKey);

    CustomComponentProjectUpdateBuilder workspaceKey(String workspaceKey);

    CustomComponentProjectUpdateBuilder description(String description);

    CustomComponentProject update();

}
