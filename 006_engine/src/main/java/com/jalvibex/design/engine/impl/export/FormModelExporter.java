/*
 * Converts a form-type design model into runtime JSON with a metadata block and stores it as an
 * export asset. getModelBytes resolves the palette and conversion context, takes migrated JSON for
 * Model instances, and converts it. It then adds metadata such as key, name, version, palette,
 * template, workspace, app and tags. The interceptor may replace the result, which is serialized
 * with the configured ObjectMapper. exportModelAssets names the asset after the model type and
 * key, and missing model JSON returns null so no asset is added.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.form.editor.json.converter.FormJsonConverter;
import com.jalvibex.json.common.service.BaseModelConversionContext;
import com.jalvibex.palette.model.PaletteModel;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;

public class FormModelExporter extends PaletteBasedModelExporter implements ScopedModelExporter {

    public static final int DESIGN_VERSION_3_11 = 3110;
    public static final int DESIGN_VERSION_3_10 = 3100;
    /**
     * Written into every export as the numeric flowableDesignVersion metadata field.
     */
    public static final int DESIGN_VERSION_LATEST = DESIGN_VERSION_3_11;

    /**
     * Built with the configured ObjectMapper, the same mapper jsonAsBytes uses to serialize the
     * result.
     */
    protected final FormJsonConverter formJsonConverter;

    public FormModelExporter(DesignEngineConfiguration configuration) {
        super(configuration);
        this.formJsonConverter = new FormJsonConverter(configuration.getObjectMapper());
    }

    @Override
    public byte[] getModelBytes(ModelContext exportContext, Context context) {
        JsonNode modelJsonNode = exportContext.getModelJsonNode();
        if (modelJsonNode == null) {
            return null;
        }

        BaseModel model = exportContext.getModel();
        // The palette is resolved from the context's unmigrated JSON, although the conversion
        // below may use migrated JSON.
        PaletteModel paletteModel = getPaletteModel(modelJsonNode, model);

        BaseModelConversionContext conversionContext = createConversionContext(paletteModel, model, context);

        JsonNode jsonNode;
        // For a Model, the migration service is given the model itself and its result is converted
        // instead of getModelJsonNode. Other BaseModel kinds, such as history entries, use the
        // context's JSON as it is.
        if (model instanceof Model) {
            jsonNode = configuration.getMigrationService().migrateModelNodeIfNeeded((Model) model);
        } else {
            jsonNode = modelJsonNode;
        }

        ObjectNode runtimeJson = formJsonConverter.convertToRuntimeJson(jsonNode, conversionContext);

        // putObject replaces any "metadata" field the converter may have produced.
        ObjectNode metadataNode = runtimeJson.putObject("metadata");
        metadataNode.put("key", model.getKey());
        metadataNode.put("name", model.getName());
        metadataNode.put("description", model.getDescription());
        // The version is stored as a string, so version 4 becomes "4", while flowableDesignVersion
        // stays a number.
        metadataNode.put("version", String.valueOf(model.getVersion()));
        metadataNode.put("modelType", model.getModelType().name());
        metadataNode.put("flowableDesignVersion", DESIGN_VERSION_LATEST);
        metadataNode.put("palette", paletteModel.getId());
        if (exportContext.isModelTemplate()) {
            metadataNode.put("template", true);
        }

        String modelWorkspaceKey = exportContext.getWorkspaceKey();
        String exportWorkspaceKey = context.getWorkspaceKey();
        // Two null workspace keys count as equal. appName is added only when a non-empty appKey
        // was added.
        if (!StringUtils.equals(modelWorkspaceKey, exportWorkspaceKey)) {
            metadataNode.put("sharedWorkspace", true);
            if (StringUtils.isNotEmpty(exportContext.getAppKey())) {
                metadataNode.put("appKey", exportContext.getAppKey());

                if (StringUtils.isNotEmpty(exportContext.getAppName())) {
                    metadataNode.put("appName", exportContext.getAppName());
                }
            }
        }

        Collection<String> tags = exportContext.getTags();
        // The tags array is written only when there is at least one tag. A null or empty
        // collection leaves no "tags" field.
        if (tags != null && !tags.isEmpty()) {
            ArrayNode tagsArrayNode = metadataNode.putArray("tags");
            for (String tag : tags) {
                tagsArrayNode.add(tag);
            }
        }

        // A non-null result from the interceptor replaces the runtime JSON. A null result keeps
        // the JSON built above.
        if (configuration.getModelExportInterceptor() != null) {
            ObjectNode intercepted = configuration.getModelExportInterceptor().interceptFormModelExport(runtimeJson, paletteModel, exportContext, context);
            if (intercepted != null) {
                runtimeJson = intercepted;
            }
        }

        return jsonAsBytes(runtimeJson);
    }

    @Override
    public void exportModelAssets(ModelContext exportContext, Context context) {
        byte[] modelBytes = getModelBytes(exportContext, context);
        if (modelBytes != null) {
            BaseModel model = exportContext.getModel();
            ModelType modelType = model.getModelType();

            String type = modelType.name();
            // The type name appears as both prefix and extension, so a type named form with key
            // "order" gives "form-order.form".
            context.addAsset(type + "-" + model.getKey() + "." + type, modelBytes);
        }
    }

    /**
     * Wraps the checked JsonProcessingException in an unchecked FlowableException, so callers need
     * no checked handling.
     */
    protected byte[] jsonAsBytes(JsonNode jsonNode) {
        try {
            return configuration.getObjectMapper().writeValueAsBytes(jsonNode);
        } catch (JsonProcessingException e) {
            throw new FlowableException("Failed to read bytes for json", e);
        }
    }
}
