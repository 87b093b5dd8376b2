/*
 * Flowable-style query over generations. Filters chain, and the inherited Query methods run the
 * query.
 */
package com.jalvibex.design.engine.api.generation;

import com.jalvibex.design.engine.api.PackageType;

import org.flowable.common.engine.api.query.Query;

public interface ModelGenerationQuery extends Query<ModelGenerationQuery, ModelGeneration> {

    ModelGenerationQuery id(String id);
    
    ModelGenerationQuery workspaceId(String workspaceId);
    
    ModelGenerationQuery workspaceKey(String workspaceKey);

    /**
     * Matches the package by key and type together; packageId offers a match by id instead.
     */
    ModelGenerationQuery withPackage(String packageKey, PackageType packageType);

    /**
     * A separate filter from withPackage and packageId.
     */
    ModelGenerationQuery withoutPackage();

    ModelGenerationQuery packageId(String packageId);

    ModelGenerationQuery name(String name);

    ModelGenerationQuery prompt(String prompt);

    ModelGenerationQuery status(String status);

    ModelGenerationQuery generationType(String generationType);
    
    ModelGenerationQuery scopeType(String scopeType);
    
    ModelGenerationQuery tenantId(String tenantId);
    
    /**
     * Picks the sort field, to be followed by asc or desc.
     */
    ModelGenerationQuery orderByCreated();
}
