package com.jalvibex.design.engine.api.runtime;

import com.jalvibex.design.engine.api.ModelType;

import java.util.Collection;

/**
 * @deprecated use {@link PackageExporter} with {@link PackageType#app} instead
 */
@Deprecated
public interface AppExporter extends PackageExporter {
    
    /**
     * @deprecated use {@link #packageId(String)} instead
     */
    @Deprecated
    AppExporter appId(String appId);
    
    /**
     * @deprecated use {@link #packageKey(String)} instead
     */
    @Deprecated
    AppExporter appKey(String appKey);
    
    /**
     * These overrides only narrow the return type to AppExporter, so chained calls keep access to
     * the deprecated appId and appKey.
     */
    @Override
    AppExporter workspaceKey(String workspaceKey);

    @Override
    AppExporter tenantId(String tenantId);

    @Override
    AppExporter excludeChildReferences();
    
    @Override
    AppExporter modelTypes(Collection<ModelType> modelTypes);
}
