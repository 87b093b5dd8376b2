/*
 * Identifies the exported workspace and the user and user tenant involved.
 */
package com.jalvibex.design.engine.api.export;

public interface WorkspaceExportContext {

    String getWorkspaceKey();
    
    String getUserId();
    
    String getUserTenantId();
}
