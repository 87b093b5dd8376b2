/*
 * Imports form and page definitions from JSON files whose "metadata" object supplies the key,
 * name, description, palette, flags and tags. importModel decides the model type from metadata or
 * the file suffix. It takes the key from metadata or the file name, fills the import model, and
 * resolves a palette through the base class. It then converts the full JSON to design JSON with
 * that palette.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.form.editor.json.converter.FormJsonConverter;
import com.jalvibex.json.common.service.BaseJsonConversionContext;
import com.jalvibex.palette.model.PaletteModel;

import org.apache.commons.lang3.StringUtils;

public class FormModelImporter extends PaletteBasedModelImporter {

    protected final FormJsonConverter formJsonConverter;

    protected FormModelImporter(DesignEngineConfiguration configuration) {
        super(configuration);
        // The converter is built once per importer from the configuration's ObjectMapper.
        formJsonConverter = new FormJsonConverter(configuration.getObjectMapper());
    }

    @Override
    public boolean canImportModel(String filename) {
        return filename.endsWith(".form") || filename.endsWith(".page");
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        // Both form and page types accept either suffix, so a ".page" file can be imported as a
        // form when the caller asks.
        return (modelType == ModelType.form || modelType == ModelType.page) && canImportModel(filename);
    }

    @Override
    public void importModel(String filename, Context context) {
        JsonNode content = context.getContent().asJson();
        // path returns a missing node instead of null, so a file with no metadata still flows
        // through and every lookup falls back to its default.
        JsonNode metadata = content.path("metadata");

        ModelType modelType = determineModelType(filename, metadata);

        String key = metadata.path("key").asText(null);
        if (StringUtils.isEmpty(key)) {
            // Without a key, the file name minus its last suffix is used, so "orders/new.page"
            // gives "orders/new".
            key = filename.substring(0, filename.lastIndexOf('.'));
        }

        ImportModel model = context.getOrCreateImportModel(key, modelType);

        model.setName(metadata.path("name").asText(null));
        model.setDescription(metadata.path("description").asText(null));

        // asText without a default returns an empty string, not null, when the palette is absent.
        String paletteDefinitionKey = metadata.path("palette").asText();

        if (metadata.path("template").asBoolean(false)) {
            model.useAsModelTemplate();
        }

        if (metadata.path("sharedWorkspace").asBoolean(false)) {
            model.fromSharedWorkspace();
            String appKey = metadata.path("appKey").asText(null);
            if (StringUtils.isNotEmpty(appKey)) {
                model.setAppKey(appKey);
                model.setAppName(metadata.path("appName").asText(null));
            }
        }

        PaletteModel paletteModel = getPaletteModel(paletteDefinitionKey, modelType, key, context);
        model.setPaletteDefinitionKey(paletteModel.getId());

        BaseJsonConversionContext conversionContext = createConversionContext(paletteModel, context);
        ObjectNode editorNode = formJsonConverter.convertToDesignJson(content, key, modelType, conversionContext);
        model.setContent(editorNode);

        // A missing "tags" node iterates as empty, so no tags are added.
        for (JsonNode tag : metadata.path("tags")) {
            model.addTag(tag.asText(null));
        }
    }

    /**
     * Precedence is the "modelType" enum name, then the numeric "type" code, then the file suffix.
     * An unknown "modelType" name makes valueOf throw. A non-numeric "type" is ignored and
     * resolution falls through to the suffix check, with form as the final default.
     */
    protected ModelType determineModelType(String filename, JsonNode metadata) {
        String metadataModelType = metadata.path("modelType").asText(null);
        if (StringUtils.isNotEmpty(metadataModelType)) {
            return ModelType.valueOf(metadataModelType);
        }

        String metadataOldModelType = metadata.path("type").asText(null);
        if (StringUtils.isNotEmpty(metadataOldModelType)) {
            try {
                return ModelType.fromDbCode(Integer.parseInt(metadataOldModelType));
            } catch (NumberFormatException e) {
                // Ignore
            }
        }

        if (filename.endsWith(".page")) {
            return ModelType.page;
        }

        return ModelType.form;
    }
}
