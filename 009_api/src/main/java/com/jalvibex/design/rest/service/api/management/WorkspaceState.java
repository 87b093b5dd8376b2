package com.jalvibex.design.rest.service.api.management;

/**
 * States a WorkspaceStateProvider can report for a workspace. Readonly is the only one.
 */
public enum WorkspaceState {
    
    /**
     * Indicates that the workspace is readonly.
     */
    readonly;
    
}
