/*
 * Chained setters collect the fields of a new generation, and save returns the stored
 * ModelGeneration. Workspace and package are given here by key and type only, while the saved
 * generation also exposes their ids.
 */
package com.jalvibex.design.engine.api.generation;

import com.jalvibex.design.engine.api.PackageType;

public interface ModelGenerationBuilder {
    
    ModelGenerationBuilder workspaceKey(String workspaceKey);

    ModelGenerationBuilder packageKey(String packageKey);

    ModelGenerationBuilder packageType(PackageType packageType);

    ModelGenerationBuilder name(String name);
    
    ModelGenerationBuilder prompt(String prompt);
    
    ModelGenerationBuilder status(String status);
    
    ModelGenerationBuilder generationType(String generationType);
    
    ModelGenerationBuilder scopeType(String scopeType);
    
    ModelGenerationBuilder tenantId(String tenantId);
    
    ModelGeneration save();

}
