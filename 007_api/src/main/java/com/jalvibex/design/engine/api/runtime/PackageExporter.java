package com.jalvibex.design.engine.api.runtime;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;

import java.util.Collection;

/**
 * A builder to export a package including its models.
 */
public interface PackageExporter {

    /**
     * The package is named by packageId or by packageKey.
     */
    PackageExporter packageId(String packageId);
    
    PackageExporter packageKey(String packageKey);
    
    PackageExporter workspaceKey(String workspaceKey);
    
    PackageExporter tenantId(String tenantId);
    
    PackageExporter userId(String userId);
    
    PackageExporter userTenantId(String userTenantId);
    
    /**
     * AppExporter is the deprecated form of this exporter with PackageType.app.
     */
    PackageExporter packageType(PackageType packageType);
    
    /**
     * Excludes the models referenced by the exported models from the export.
     */
    PackageExporter excludeChildReferences();
    
    /**
     * Excludes the documents of the package from the export.
     */ 
    PackageExporter excludePackageDocuments();

    /**
     * Limits which model types are included in the export.
     */
    PackageExporter modelTypes(Collection<ModelType> modelTypes);
    
    ModelExportResult export();
}
