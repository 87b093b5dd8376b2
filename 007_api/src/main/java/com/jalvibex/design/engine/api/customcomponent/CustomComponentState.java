/*
 * Lifecycle state strings for a component: initialized, bundle uploaded, installed.
 */
package com.jalvibex.design.engine.api.customcomponent;

public interface CustomComponentState {

    String INITIALIZED = "initialized";
    String BUNDLE_UPLOADED = "bundle_uploaded";
    String INSTALLED = "installed";

}
