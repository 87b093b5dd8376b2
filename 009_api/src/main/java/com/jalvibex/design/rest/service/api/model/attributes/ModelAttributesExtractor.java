/*
 * Flattens a package model and its child models into ModelWithAttributes records. Each model is
 * handled by its type. Bpmn, cmmn, page, form and decisionService models are walked shape by shape
 * against their palette, and each shape with an id becomes an element holding its non-empty
 * properties. Any other type gets one element with only its key and name. Attributes within an
 * element, the elements, and the final model list are all sorted case-insensitively, so the output
 * order is stable.
 */
package com.jalvibex.design.rest.service.api.model.attributes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.editor.json.shape.Shape;
import com.jalvibex.editor.json.shape.ShapeProcessingContextImpl;
import com.jalvibex.palette.model.PaletteModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class ModelAttributesExtractor {

    private static final Comparator<ModelWithAttributes.Attribute> ATTRIBUTE_COMPARATOR = Comparator.comparing(ModelWithAttributes.Attribute::getKey, 
            String.CASE_INSENSITIVE_ORDER);
    
    /**
     * Null element ids sort after all others instead of failing the comparison.
     */
    private static final Comparator<ModelWithAttributes.Element> ELEMENT_COMPARATOR = Comparator.comparing(ModelWithAttributes.Element::getElementId,
            Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
    
    /**
     * Orders by name and then key, both ignoring case, and then by the enum order of the type.
     * Names and keys are compared with no null handling, so a null name or key would throw.
     */
    private static final Comparator<ModelWithAttributes> MODEL_COMPARATOR = Comparator
            .comparing(ModelWithAttributes::getModelName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(ModelWithAttributes::getModelKey, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(ModelWithAttributes::getModelType);

    private static final Set<ModelType> PALETTE_BASED_MODEL = EnumSet.of(ModelType.bpmn, ModelType.cmmn, ModelType.page, ModelType.form, ModelType.decisionService);

    protected final DesignEngineConfiguration engineConfiguration;

    public ModelAttributesExtractor(DesignEngineConfiguration engineConfiguration) {
        this.engineConfiguration = engineConfiguration;
    }

    /**
     * The package model is added first but has no fixed place after sorting. childModels must not
     * be null, and the list is sized for all children plus the package.
     */
    public Collection<ModelWithAttributes> extractAttributes(Model packageModel, Collection<Model> childModels) {
        List<ModelWithAttributes> result = new ArrayList<>(childModels.size() + 1);
        result.add(extractAttributes(packageModel));

        for (Model childModel : childModels) {
            result.add(extractAttributes(childModel));
        }

        result.sort(MODEL_COMPARATOR);

        return result;
    }

    protected ModelWithAttributes extractAttributes(Model model) {
        ModelType modelType = model.getModelType();
        ModelWithAttributes modelWithAttributes = new ModelWithAttributes(model.getKey(), modelType, model.getName());

        if (PALETTE_BASED_MODEL.contains(modelType)) {
            modelWithAttributes.setElements(extractPaletteBaseElements(model));

        } else {
            ModelWithAttributes.Element element = new ModelWithAttributes.Element();
            element.addAttribute("key", TextNode.valueOf(model.getKey()));
            element.addAttribute("name", TextNode.valueOf(model.getName()));
            modelWithAttributes.setElements(Collections.singleton(element));
        }

        return modelWithAttributes;
    }

    protected Collection<ModelWithAttributes.Element> extractPaletteBaseElements(Model model) {
        JsonNode modelNode = model.getModelJsonNode();
        // Without model JSON there is nothing to walk, so the elements stay null and the export
        // writer produces no rows for the model.
        if (modelNode == null) {
            return null;

        }

        PaletteModel paletteModel = PaletteUtil.getPaletteModel(model, engineConfiguration);

        // Each shape becomes at most one element; shapes that map to null are dropped before
        // collecting.
        List<ModelWithAttributes.Element> elements = new ShapeProcessingContextImpl(paletteModel, modelNode).shapes()
                .map(this::shapeToElement)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(() -> new ArrayList<>(50)));

        elements.sort(ELEMENT_COMPARATOR);

        return elements;
    }

    protected ModelWithAttributes.Element shapeToElement(Shape shape) {
        JsonNode properties = shape.shapeProperties();

        // A missing id or xmlTag property gives null here, not an empty string.
        String elementId = properties.path("id").asText(null);
        String elementType = properties.path("xmlTag").asText(null);

        // Shapes whose id is missing or empty produce no element at all.
        if (StringUtils.isEmpty(elementId)) {
            return null;
        }

        ModelWithAttributes.Element element = new ModelWithAttributes.Element(elementId, elementType);

        List<ModelWithAttributes.Attribute> attributes = new ArrayList<>(properties.size());

        Iterator<Map.Entry<String, JsonNode>> fields = properties.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String key = field.getKey();
            JsonNode value = field.getValue();

            // Empty text and empty objects or arrays are left out, while numbers, booleans and
            // null values are kept. For example, {"id":"t1","name":"","async":false,"docs":{}}
            // keeps id and async, which then sort as async, id.
            if (value.isTextual()) {
                if (!value.textValue().isEmpty()) {
                    attributes.add(new ModelWithAttributes.Attribute(key, value));
                }

            } else if (value.isContainerNode()) {
                if (!value.isEmpty()) {
                    attributes.add(new ModelWithAttributes.Attribute(key, value));
                }

            } else {
                attributes.add(new ModelWithAttributes.Attribute(key, value));
            }
        }

        // With no attributes the element keeps a null list, which NON_NULL serialization omits.
        if (!attributes.isEmpty()) {
            attributes.sort(ATTRIBUTE_COMPARATOR);
            element.setAttributes(attributes);
        }

        return element;
    }
}
