/*
 * Builds a single model export: chain the model id, version and user settings, then call export to
 * get a ModelExportResult.
 */
package com.jalvibex.design.engine.api.runtime;

/**
 * Exports a model.
 */
public interface ModelExporter {

    ModelExporter modelId(String modelId);
    
    ModelExporter version(int version);

    ModelExporter userId(String userId);

    ModelExporter userTenantId(String userTenantId);

    ModelExportResult export();

}
