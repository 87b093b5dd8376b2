/*
 * Deprecated builder alias that narrows the return types of the inherited setters to itself, so
 * chained calls stay typed as the older builder and create yields the older revision type.
 */
package com.jalvibex.design.engine.api.history;

import com.jalvibex.design.engine.api.ModelType;

import java.util.Collection;

/**
 * @deprecated Use {@link PackageRevisionBuilder} instead.
 */
@Deprecated
public interface AppRevisionBuilder extends PackageRevisionBuilder {
    
    AppRevisionBuilder appModelId(String appModelId);
    
    @Override
    AppRevisionBuilder key(String key);

    @Override
    AppRevisionBuilder description(String description);

    @Override
    AppRevisionBuilder modelTypes(Collection<ModelType> modelTypes);
    
    @Override
    AppRevision create();
}
