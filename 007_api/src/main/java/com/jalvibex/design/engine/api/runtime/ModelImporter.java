package com.jalvibex.design.engine.api.runtime;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipInputStream;

/**
 * Imports models.
 * 
 * Based on the flags set before invoking an import method, the handling of the imported models can be changed.
 */
public interface ModelImporter {
    
    /**
     * @deprecated use {@link #packageModelId(String)} instead
     */
    @Deprecated
    default ModelImporter appModelId(String appModelId) {
        // Kept for old callers. It delegates unchanged to packageModelId, so both fill the same
        // setting.
        return packageModelId(appModelId);
    }
    
    ModelImporter packageModelId(String packageModelId);
    
    ModelImporter modelId(String modelId);

    ModelImporter workspaceKey(String workspaceKey);

    ModelImporter tenantId(String tenantId);
    
    /**
     * renewKeyOnClash, overwriteOnClash and overwriteOnClashIgnoreIfMatching choose how a clash
     * with an existing model is handled.
     */
    ModelImporter renewKeyOnClash();
    
    ModelImporter overwriteOnClash();
    
    ModelImporter overwriteOnClashIgnoreIfMatching();
    
    ModelImporter validateSharedWorkspaceAccess();

    ModelImporter importUserId(String userId);

    ModelImporter importUserGroupKeys(Set<String> groupKeys);

    /**
     * Without a package type, the archive is imported as PackageType.app.
     */
    default ModelImportResult importModels(ZipInputStream zipInputStream) {
        return importModels(PackageType.app, zipInputStream);
    }
    
    ModelImportResult importModels(PackageType packageType, ZipInputStream zipInputStream);
    
    ModelImportResult importModels(Iterator<ModelData> modelDataIterator);
    
    ModelImportResult importModel(String filename, ModelType modelType, InputStream inputStream);
    
    /**
     * The data of a single model to import
     */
    interface ModelData {

        /**
         * filename passed for a single Model i.e. xxx.bpmn20.xml / xxx.bpmn
         */
        String getFilename();
        
        /**
         * Declared to throw IOException, which code iterating ModelData has to handle.
         */
        InputStream getInputStream() throws IOException;
        
    }
    
}
