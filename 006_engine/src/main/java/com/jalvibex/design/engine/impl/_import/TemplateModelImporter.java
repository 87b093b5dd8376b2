/*
 * Handles four kinds of template file and dispatches on the filename suffix. A ".tpl" template is
 * converted from runtime JSON to design JSON. A ".tplvariation" list is merged into that design
 * content whichever of the two files comes first, through the context store when the template is
 * not there yet. ".tplfile" bytes and ".tplfile-metadata" JSON share one resource id, the filename
 * minus its suffix, so either file can create the resource and the other completes it.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.workmodel.converter.TemplateModelConverter;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;

public class TemplateModelImporter extends BaseWorkModelImporter {

    protected final TemplateModelConverter templateModelConverter = new TemplateModelConverter();

    @Override
    public boolean canImportModel(String filename) {
        return filename.endsWith(".tpl") || filename.endsWith(".tplvariation") || filename.endsWith(".tplfile") || filename.endsWith(".tplfile-metadata");
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        // Returning false for every type means this importer is never chosen when a caller asks
        // for a specific model type.
        return false;
    }

    @Override
    public void importModel(String filename, Context context) {
        // "x.tplfile-metadata" does not end with ".tplfile", so the checks cannot overlap, and a
        // name matching none of them is ignored.
        if (filename.endsWith(".tpl")) {
            importTemplateModel(filename, context);

        } else if (filename.endsWith(".tplvariation")) {
            importTemplateModelVariations(filename, context);

        } else if (filename.endsWith(".tplfile")) {
            importTemplateVariationFile(filename, context);

        } else if (filename.endsWith(".tplfile-metadata")) {
            importTemplateVariationMetadata(filename, context);
        }
    }

    protected void importTemplateModel(String filename, Context context) {
        JsonNode content = context.getContent().asJson();

        String key = content.path("key").asText(null);
        // Only a missing "templateType", "document" or "text" is accepted, and all of them give
        // ModelType.template.
        ModelType modelType = determineModelTypeFromTemplateType(content.path("templateType").asText(null), filename);
        ImportModel model = context.getOrCreateImportModel(key, modelType);
        model.setName(content.path("name").asText(null));
        model.setDescription(content.path("description").asText(null));
        importSharedDataForContent(model, content);

        JsonNode designContent = templateModelConverter.convertTemplateRuntimeJsonToDesignJson(content);
        // Variations imported before their template were kept in the store
        JsonNode variationsContent = (JsonNode) context.getFromStore(key + ".tplvariation");
        if (variationsContent != null) {
            templateModelConverter.addRuntimeVariationsToDesignTemplate(variationsContent, designContent);
        }
        model.setContent(designContent);
    }

    protected void importTemplateModelVariations(String filename, Context context) {
        JsonNode content = context.getContent().asJson();
        // An empty array is skipped without storing anything, while a non-array gives a null key
        // from path(0) and throws below.
        if (content.isArray() && content.isEmpty()) {
            return;
        }

        // Only the first element's key is read, and the whole array is then merged into that one
        // template.
        String templateKey = content.path(0).path("templateDefinitionKey").asText(null);
        if (StringUtils.isEmpty(templateKey)) {
            throw new FlowableIllegalArgumentException("No template definition key in " + filename);
        }

        ImportModel templateModel;
        // Checking first keeps an empty template model from being created merely because its
        // variations arrived.
        if (context.hasImportModel(templateKey, ModelType.template)) {
            templateModel = context.getOrCreateImportModel(templateKey, ModelType.template);
        } else {
            templateModel = null;
        }

        // A template that exists without content yet is handled like a missing one, and its
        // variations are stored.
        if (templateModel != null && templateModel.getContent() != null) {
            JsonNode templateContent = templateModel.getContent();
            templateModelConverter.addRuntimeVariationsToDesignTemplate(content, templateContent);
            templateModel.setContent(templateContent);

        } else {
            // Template not imported yet, keep the variations until it is
            context.putInStore(templateKey + ".tplvariation", content);
        }
    }

    protected void importTemplateVariationFile(String filename, Context context) {
        // For example, "images/logo.tplfile" gives the resource id "images/logo", the same id its
        // metadata file gives.
        String resourceId = StringUtils.removeEnd(filename, ".tplfile");
        ImportResource resource = context.getOrCreateImportResource(resourceId, "template-file");
        resource.setContent(context.getContent().asByteArray());
    }

    protected void importTemplateVariationMetadata(String filename, Context context) {
        String resourceId = StringUtils.removeEnd(filename, ".tplfile-metadata");
        JsonNode metadata = context.getContent().asJson();

        // The default type "template-file" matches the type the binary-file step uses, so both
        // files reach the same resource.
        ImportResource resource = context.getOrCreateImportResource(resourceId, metadata.path("type").asText("template-file"));
        // The filename, suffix included, is the name used when the metadata has none.
        resource.setName(metadata.path("name").asText(filename));
        resource.setResourceType(metadata.path("resourceType").asText(null));
    }

    protected ModelType determineModelTypeFromTemplateType(String templateType, String filename) {
        if (templateType == null
                || templateType.equals("document")
                || templateType.equals("text")) {

            return ModelType.template;
        }

        throw new FlowableIllegalArgumentException("Unknown template type " + templateType + " in " + filename);
    }

}
