/*
 * Builds the top-level form model from the form's root shape. Outcomes, dialog settings, forced
 * validation, custom validations, data models and events are read from the shape's properties and
 * written onto the model. Each child shape is then handed to the converter that the context finds
 * for it, and all of them write into the same model. Metadata such as key, name and description is
 * added last. Every optional section is written only when its source holds at least one item, so
 * empty lists leave no key behind.
 */
package com.jalvibex.form.editor.json.converter.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.json.shape.Shape;

import org.apache.commons.lang3.StringUtils;

public class XFormStencilStencilJsonConverter extends BaseFormJsonConverter implements FormDesignStencilJsonConverter {

    @Override
    public void processShape(ObjectNode model, Shape shape, ShapeConversionContext context) {
        JsonNode shapeNode = shape.shapeNode();

        addOutcomes(model, shapeNode);

        JsonNode properties = shapeNode.path("properties");

        addStringProperty("dialogSize", "dialog-size", properties, model);
        addI18nStringTranslatableProperty("dialogTitle", "dialog-title", properties, model, context);
        addStringProperty("dialogDescription", "dialog-description", properties, model);

        // Only a true value is written; false or an absent flag leaves forceValidation off the
        // model.
        if (properties.path("force-validation").asBoolean(false)) {
            model.put("forceValidation", true);
        }
        addCustomValidations(model, shapeNode);
        addDataModels(model, shapeNode);
        addFormModelEvents(model, shapeNode);

        // Children are converted after the form-level properties and before the metadata, all
        // sharing this one model object.
        shape.childShapes().forEach(childShape -> context.findConverterForShape(childShape)
                .processShape(model, childShape, context));

        addMetadata(model, shapeNode);
    }

    protected void addOutcomes(ObjectNode model, JsonNode shape) {
        JsonNode shapeProperties = shape.path("properties");
        JsonNode outcomeItems = shapeProperties.path("outcomes").path("items");
        // size() is 0 for a missing node or an empty array, so the outcomes key is set only when
        // there is at least one outcome.
        if (outcomeItems.size() > 0) {
            model.set("outcomes", outcomeItems);
        }

        String outcomeVariableName = shapeProperties.path("outcomevariablename").asText(null);
        putValueIfNotEmpty("outcomevariablename", outcomeVariableName, model);

        // The flag is read as text and then parsed, so both a JSON boolean and "true" in any
        // letter case give true; any other non-empty text, such as "yes", gives false.
        String doNotCreateOutcomeVariable = shapeProperties.path("do-not-create-outcome-variable").asText(null);
        if (StringUtils.isNotEmpty(doNotCreateOutcomeVariable)) {
            model.put("doNotCreateOutcomeVariable", Boolean.parseBoolean(doNotCreateOutcomeVariable));
        }
    }

    protected void addCustomValidations(ObjectNode model, JsonNode shape) {
        JsonNode shapeProperties = shape.path("properties");
        JsonNode customValidations = shapeProperties.path("customValidations");
        // The camelCase key wins; the hyphenated key is used only when the camelCase key is absent
        // entirely, not when it is present with a null value.
        if (customValidations.isMissingNode()) {
            customValidations = shapeProperties.path("custom-validations");
        }
        JsonNode validationItems = customValidations.path("items");
        if (validationItems.size() > 0) {
            model.set("customValidations", validationItems);
        }
    }

    protected void addDataModels(ObjectNode model, JsonNode shape) {
        JsonNode shapeProperties = shape.path("properties");
        JsonNode dataModelItems = shapeProperties.path(EDITOR_DATA_MODEL).path("items");
        if (dataModelItems.size() > 0) {
            ObjectNode dataModels = model.putObject("dataModel");
            for (JsonNode item : dataModelItems) {
                // Items without a non-null name are skipped, and the name becomes the key, so a
                // repeated name replaces the earlier entry.
                if (item.hasNonNull("name")) {
                    ObjectNode dataModel = dataModels.putObject(item.path("name").asText());
                    dataModel.set("type", item.path("type"));
                    dataModel.set("dataObjectDefinitionKey", item.path("dataObjectDefinitionKey"));
                    dataModel.set("mode", item.path("mode"));
                }
            }
        }
    }

    protected void addFormModelEvents(ObjectNode model, JsonNode shape) {
        JsonNode shapeProperties = shape.path("properties");
        JsonNode eventItems = shapeProperties.path("events").path("items");
        if (eventItems.size() > 0) {
            ArrayNode formModelEvents = model.putArray("formModelEvents");
            for (JsonNode eventItem : eventItems) {
                // Events without a non-null eventType are dropped, so the output array can be
                // shorter than the input list.
                if (eventItem.hasNonNull("eventType")) {
                    ObjectNode eventModelItem = formModelEvents.addObject();

                    putValueIfNotEmpty("id", eventItem.path("id").asText(null), eventModelItem);
                    putValueIfNotEmpty("eventType", eventItem.path("eventType").asText(null), eventModelItem);
                    putValueIfNotEmpty("implementationType", eventItem.path("implementationType").asText(null), eventModelItem);

                    // Unlike the three text fields above, expression and resultVariable are copied
                    // as nodes.
                    eventModelItem.set("expression", eventItem.path("expression"));
                    eventModelItem.set("resultVariable", eventItem.path("resultVariable"));
                }
            }
        }
    }

    protected void addMetadata(ObjectNode model, JsonNode shape) {
        // This reuses a metadata object that is already on the model, or creates one, so the key,
        // name and description are added to it.
        ObjectNode metadata = model.withObjectProperty("metadata");

        JsonNode properties = shape.path("properties");

        addStringProperty("key", "id", properties, metadata);
        addStringProperty("name", "name", properties, metadata);
        addStringProperty("description", "description", properties, metadata);
    }
}
