/*
 * Collects references from diagram-style models by walking every shape the palette model
 * recognises in the model JSON. For bpmn and cmmn it first reads data-contract dictionary keys.
 * Each shape then goes through the registered shape extractors and a dispatch on its palette
 * property types. Tree-view and content-model keys pass through the context's mapper, are written
 * back into the shape JSON when the mapped value differs, and are recorded under the mapped key;
 * the other property kinds are handed to inherited helpers.
 */
package com.jalvibex.design.engine.impl.reference;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.reference.palette.PaletteShapeReferenceExtractor;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.editor.json.shape.Shape;
import com.jalvibex.editor.json.shape.ShapeProcessingContextImpl;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.property.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class PaletteBasedModelReferenceExtractor extends BaseModelReferenceExtractor implements ModelReferenceExtractor {

    /**
     * Run in registration order for every shape, ahead of the property checks.
     */
    protected final Collection<PaletteShapeReferenceExtractor> paletteShapeReferenceExtractors = new ArrayList<>();

    public void addPaletteShapeReferenceExtractor(PaletteShapeReferenceExtractor shapeReferenceExtractor) {
        this.paletteShapeReferenceExtractors.add(shapeReferenceExtractor);
    }

    @Override
    public void extractReferences(Model model, Context context) {
        // The palette model is handed to the shape walker below, whose shapes supply the stencil
        // properties checked for each shape.
        PaletteModel paletteModel = PaletteUtil.getPaletteModel(model, CommandContextUtil.getCommandContext());

        if (ModelType.bpmn.matches(model) || ModelType.cmmn.matches(model)) {
            extractDataContractReferences(model.getModelJsonNode(), context);
        }

        new ShapeProcessingContextImpl(paletteModel, model.getModelJsonNode())
                .shapes()
                .forEach(shape -> extractReferences(shape, context));
    }

    protected void extractDataContractReferences(JsonNode modelNode, Context context) {
        // When dataContract or dataDictionaryModels is absent, path yields a missing node and the
        // loop runs zero times.
        for (JsonNode dataDictionaryModel : modelNode.path("dataContract").path("dataDictionaryModels")) {
            extractAndAddModelReference(dataDictionaryModel, ModelType.dataDictionary, "key", context);
        }
    }

    protected void extractReferences(Shape shape, Context context) {
        for (PaletteShapeReferenceExtractor extractor : paletteShapeReferenceExtractors) {
            extractor.extractReferences(shape, context);
        }

        for (Property property : shape.shapeStencilProperties().values()) {
            // Type comparisons are exact and case-sensitive, except for ContentModels, which
            // ignores case.
            if ("TreeView".equals(property.getType())) {
                JsonNode propertyValue = shapePropertyValue(shape, property);
                String key = propertyValue.path("key").asText(null);
                // A non-empty key means propertyValue is an object node, because path on any other
                // node yields a missing node whose text falls back to null. That is why the cast
                // to ObjectNode below holds.
                if (StringUtils.isNotEmpty(key)) {
                    // Only the first filter decides the referenced model type.
                    ModelType modelType = modelTypeFromFilter(property.getFilter());
                    if (modelType != null) {
                        String mappedKey = context.getMappedReference(modelType, key);
                        // Example: with filter "xfm" and a mapper turning form key "oldForm" into
                        // "newForm", the shape's key is rewritten to "newForm" and form reference
                        // "newForm" is recorded. With the identity mapper nothing is written.
                        if (!Objects.equals(mappedKey, key)) {
                            ((ObjectNode) propertyValue).put("key", mappedKey);
                        }

                        context.addModelReference(modelType, mappedKey);
                    }
                }

            } else if ("ContentModels".equalsIgnoreCase(property.getType())) {
                JsonNode documentModelKeysNode = shapePropertyValue(shape, property);
                if (documentModelKeysNode.isArray()) {
                    List<String> documentModelKeys = new ArrayList<>();

                    // Set once any key maps to a different value, so arrays whose keys are
                    // unchanged are never rewritten.
                    boolean needsUpdate = false;
                    for (JsonNode keyNode : documentModelKeysNode) {
                        String key = keyNode.asText(null);
                        if (StringUtils.isNotEmpty(key)) {
                            String mappedKey = context.getMappedReference(ModelType.document, key);
                            if (!Objects.equals(mappedKey, key)) {
                                needsUpdate = true;
                            }

                            documentModelKeys.add(mappedKey);
                            context.addModelReference(ModelType.document, mappedKey);
                        } else {
                            // Placeholder keeps the list aligned with the array positions.
                            documentModelKeys.add(null);
                        }
                    }

                    if (needsUpdate) {
                        for (int i = 0; i < documentModelKeys.size(); i++) {
                            // Example: ["a", "", "b"] with "a" mapped to "a2" gives the list
                            // ["a2", null, "b"]. Only positions 0 and 2 are set, so the empty
                            // entry stays as it was and the array becomes ["a2", "", "b"].
                            if (documentModelKeys.get(i) != null) {
                                ((ArrayNode) documentModelKeysNode).set(i, documentModelKeys.get(i));
                            }
                        }
                    }
                }

            } else if ("ServiceModel".equals(property.getType())
                    || "ServiceModelWithSearchAndLookup".equals(property.getType())) {
                JsonNode propertyValue = shapePropertyValue(shape, property);
                extractAndAddModelReference(propertyValue, ModelType.service, "serviceModelKey", context);

            } else if ("Templatemodel".equals(property.getType())) {
                JsonNode propertyValue = shapePropertyValue(shape, property);
                extractAndAddModelReference(propertyValue, ModelType.template, "templateModelKey", context);

            } else if ("AgentModel".equals(property.getType())) {
                JsonNode propertyValue = shapePropertyValue(shape, property);
                extractAndAddModelReference(propertyValue, ModelType.agent, "agentModelKey", context);

            } else if ("email".equals(property.getType())) {
                JsonNode propertyValue = shapePropertyValue(shape, property);
                // Subject and body templates sit in separate sub-objects of one email property,
                // and both are recorded as template references.
                extractAndAddModelReference(propertyValue.path("subjectTemplateModel"), ModelType.template, "templateModelKey", context);
                extractAndAddModelReference(propertyValue.path("bodyTemplateModel"), ModelType.template, "templateModelKey", context);

            } else if ("outboundeventconfiguration".equals(property.getType())
                    || "inboundeventconfiguration".equals(property.getType())
                    || "inboundstarteventconfiguration".equals(property.getType())) {
                JsonNode propertyValue = shapePropertyValue(shape, property);
                extractAndAddModelReference(propertyValue, ModelType.event, "key", context);

            } else if ("DataObjectCreateConfiguration".equals(property.getType())
                    || "DataObjectDeleteConfiguration".equals(property.getType())
                    || "DataObjectUpdateConfiguration".equals(property.getType())
                    || "DataObjectLookupConfiguration".equals(property.getType())
                    || "DataObjectSearchTaskConfiguration".equals(property.getType())
                    || "DataObjectSearchConfiguration".equals(property.getType())
                    || "dataobjectselectsearch".equals(property.getType())) {
                JsonNode propertyValue = shapePropertyValue(shape, property);
                extractAndAddModelReference(propertyValue, ModelType.dataObject, "key", context);
            }
        }
    }

    /**
     * Returns a missing node when neither spelling exists, so the callers' later path lookups also
     * yield missing nodes.
     */
    protected JsonNode shapePropertyValue(Shape shape, Property property) {
        JsonNode properties = shape.shapeProperties();

        String propertyId = property.getId();
        JsonNode propertyValue = properties.path(propertyId);
        if (propertyValue.isMissingNode()) {
            // Fall back to the lowercase property id
            propertyValue = properties.path(propertyId.toLowerCase(Locale.ROOT));
        }
        return propertyValue;
    }

    protected ModelType modelTypeFromFilter(List<String> filters) {
        // An empty filter list yields null, which makes the tree-view branch skip the property.
        if (!filters.isEmpty()) {
            String filter = filters.get(0);

            switch (filter) {
                // Five short filter names are aliases, and any other is taken as an exact
                // ModelType constant name, e.g. "dataObject" gives ModelType.dataObject. A name
                // that matches no constant makes valueOf throw IllegalArgumentException.
                case "xfm" -> { return ModelType.form; }
                case "cas" -> { return ModelType.cmmn; }
                case "mod" -> { return ModelType.bpmn; }
                case "decisionTable" -> { return ModelType.dmn; }
                case "securityPolicy" -> { return ModelType.security; }
                default -> { return ModelType.valueOf(filter); }
            }
        }
        return null;
    }
}
