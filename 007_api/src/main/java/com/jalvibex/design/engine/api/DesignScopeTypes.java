/*
 * String names of the four scope levels: workspace, tenant, model and palette.
 */
package com.jalvibex.design.engine.api;

public interface DesignScopeTypes {
    
    String WORKSPACE = "workspace";
    String TENANT = "tenant";
    String MODEL = "model";
    String PALETTE = "palette";

}
