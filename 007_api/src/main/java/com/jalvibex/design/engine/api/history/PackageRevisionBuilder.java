/*
 * Fluent builder for a package revision. Each setter returns the builder, and create ends the
 * chain and returns the new revision.
 */
package com.jalvibex.design.engine.api.history;

import com.jalvibex.design.engine.api.ModelType;

import java.util.Collection;

public interface PackageRevisionBuilder {

    PackageRevisionBuilder packageModelId(String packageModelId);
    
    PackageRevisionBuilder key(String key);
    
    PackageRevisionBuilder description(String description);
    
    PackageRevisionBuilder modelTypes(Collection<ModelType> modelTypes);
    
    PackageRevision create();
    
}
