package com.jalvibex.design.rest.service.api;

/**
 * marker interface for automatic setup of this REST api
 */
public interface DesignEngineRestMarker {

}
