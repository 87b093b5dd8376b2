/*
 * Contract for model exporters: getModelBytes returns one serialized model, and exportModelAssets
 * writes one or more named assets into the Context. The Context also lets an exporter look up
 * other models by key and type, and ModelContext says whether model resources belong in the
 * export.
 */
package com.jalvibex.design.engine.impl.export;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.export.ModelExportContext;
import com.jalvibex.design.engine.api.export.WorkspaceExportContext;
import com.jalvibex.design.engine.api.runtime.Model;

public interface ScopedModelExporter {

    byte[] getModelBytes(ModelContext modelContext, Context context);

    void exportModelAssets(ModelContext modelContext, Context context);

    interface Context extends WorkspaceExportContext {

        Model getModel(String modelKey, ModelType modelType);

        boolean hasModel(String modelKey, ModelType modelType);
        
        void addAsset(String assetName, byte[] assetData);
    }
    
    interface ModelContext extends ModelExportContext {
        
        boolean isIncludeModelResources();
    }
}
