/*
 * Builds a move of a package model into another workspace: set the package and the target
 * workspace, choose how conflicts and clashes are handled, then call move.
 */
package com.jalvibex.design.engine.api.runtime;

/**
 * A builder to move packages between workspaces.
 */
public interface PackageMover {
    
    PackageMover packageModelId(String packageModelId);
    
    PackageMover targetWorkspaceId(String targetWorkspaceId);
    
    PackageMover copyConflictedModels();
    
    PackageMover copyFromSharedWorkspace();
    
    PackageMover renewKeyOnClash();
    
    PackageMover overwriteOnClash();
    
    void move();
}
