/*
 * Lifecycle state strings for a project, with the same three values as CustomComponentState.
 */
package com.jalvibex.design.engine.api.customcomponent;

public interface CustomComponentProjectState {

    String INITIALIZED = "initialized";
    String BUNDLE_UPLOADED = "bundle_uploaded";
    String INSTALLED = "installed";

}
