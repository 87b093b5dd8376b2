/*
 * Three detail states, each written by Jackson under its exact lower-camel name.
 */
package com.jalvibex.design.rest.service.api.model;

public enum ModelDetailsState {

    editable,
    lockingEnabled,
    needsMigration;
    
}
