package com.jalvibex.design.frontend;

/**
 * Marker interface for Flowable Design Frontend
 */
public interface FlowableDesignFrontendMarker {
}
