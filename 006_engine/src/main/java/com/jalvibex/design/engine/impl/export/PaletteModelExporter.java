/*
 * Exports a palette model as JSON. Its stored JSON is copied, given the model's name and key, and
 * enriched with template, workspace and tag extensions from the base class before being stored as
 * "palette-<key>.palette".
 */
package com.jalvibex.design.engine.impl.export;

import static com.jalvibex.design.engine.impl.export.ModelExportConstants.PALETTE_SUFFIX;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;

public class PaletteModelExporter extends BaseWorkModelExporter {
    
    public PaletteModelExporter(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public byte[] getModelBytes(ModelContext modelContext, Context context) {
        JsonNode node = modelContext.getModelJsonNode();
        BaseModel model = modelContext.getModel();
        // Works on a deep copy so the context's node is not changed; with no stored JSON it starts
        // from an empty object.
        ObjectNode paletteNode = node != null ? (ObjectNode) node.deepCopy() : configuration.getObjectMapper().createObjectNode();
        // These overwrite any title or Palette-Id already present in the stored JSON.
        paletteNode.put("title", model.getName());
        paletteNode.put("Palette-Id", model.getKey());
        
        addModelTemplateAsExtension(paletteNode, modelContext);
        addWorkspaceInfoAsExtension(paletteNode, modelContext, context);
        addTagsAsExtension(paletteNode, modelContext.getTags());
        
        return jsonAsBytes(paletteNode);
    }

    @Override
    public void exportModelAssets(ModelContext modelContext, Context context) {
        byte[] modelBytes = getModelBytes(modelContext, context);
        BaseModel model = modelContext.getModel();
        context.addAsset("palette-" + model.getKey() + PALETTE_SUFFIX, modelBytes);
    }

}
