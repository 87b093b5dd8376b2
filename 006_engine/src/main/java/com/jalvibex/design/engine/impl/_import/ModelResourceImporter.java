/*
 * Imports files ending in .modelResource as raw document-file resources instead of models, and is
 * never chosen by model type.
 */
package com.jalvibex.design.engine.impl._import;

import com.jalvibex.design.engine.api.ModelType;

import org.apache.commons.lang3.StringUtils;

public class ModelResourceImporter extends BaseWorkModelImporter {

    @Override
    public boolean canImportModel(String filename) {
        return filename.endsWith(".modelResource");
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        return false;
    }

    @Override
    public void importModel(String filename, Context context) {
        // The resource id is the filename minus its suffix, so logo.png.modelResource becomes
        // logo.png; the bytes are stored unchanged.
        String resourceId = StringUtils.removeEnd(filename, ".modelResource");
        ImportResource importResource = context.getOrCreateImportResource(resourceId, "document-file");
        importResource.setContent(context.getContent().asByteArray());
    }
}
