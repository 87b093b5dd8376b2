/*
 * Adds handling for the outcome form keys of XForm shapes on top of the palette-driven extraction
 * that the superclass performs for every shape.
 */
package com.jalvibex.design.engine.impl.reference;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.json.shape.Shape;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class FormModelReferenceExtractor extends PaletteBasedModelReferenceExtractor {

    @Override
    protected void extractReferences(Shape shape, ModelReferenceExtractor.Context context) {
        // Outcome form keys of an XForm are handled separately before the palette based extraction
        if ("XForm".equals(shape.shapeStencilId())) {
            // Each outcome with a non-empty outcomeFormKey is mapped through the context, written
            // back when the mapped key differs, and recorded as a form. For example, key "a"
            // mapped to "b" makes the outcome hold "b".
            for (JsonNode outcome : shape.shapeProperties().path("outcomes").path("items")) {
                String outcomeFormKey = outcome.path("outcomeFormKey").asText(null);
                if (StringUtils.isNotEmpty(outcomeFormKey)) {
                    String mappedKey = context.getMappedReference(ModelType.form, outcomeFormKey);
                    if (!Objects.equals(mappedKey, outcomeFormKey)) {
                        ((ObjectNode) outcome).put("outcomeFormKey", mappedKey);
                    }
                    context.addModelReference(ModelType.form, mappedKey);
                }
            }
        }

        super.extractReferences(shape, context);
    }
}
