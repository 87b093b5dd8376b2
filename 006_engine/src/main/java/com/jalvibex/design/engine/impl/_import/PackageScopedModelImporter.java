/*
 * Imports a package file, recognised by a fixed suffix, into a model of the package's model type.
 * The JSON is reshaped before it is stored: pageModels is renamed to pages. The design extension's
 * childModels and modelResources are also removed and turned into model references and import
 * resources. Shared data is then read, the subclass hook runs last, and the changed JSON is kept
 * as content.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;

import java.time.Instant;

import org.apache.commons.lang3.StringUtils;

public abstract class PackageScopedModelImporter extends BaseWorkModelImporter {

    protected final PackageType packageType;
    protected final String suffix;

    protected PackageScopedModelImporter(PackageType packageType, String suffix) {
        this.packageType = packageType;
        this.suffix = suffix;
    }

    @Override
    public boolean canImportModel(String filename) {
        // Accepts by suffix alone; the package-type check applies only to the two-argument form.
        return filename.endsWith(suffix);
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        return packageType.matches(modelType) && filename.endsWith(suffix);
    }

    @Override
    public void importModel(String filename, Context context) {
        JsonNode content = context.getContent().asJson();
        String key = content.path("key").asText(null);

        ImportModel model = context.getOrCreateImportModel(key, packageType.modelType());
        model.setName(content.path("name").asText(null));
        model.setDescription(content.path("description").asText(null));

        String paletteDefinitionCategory = content.path("paletteDefinitionCategory").asText(null);
        // An empty or absent category leaves the model's existing value untouched.
        if (StringUtils.isNotEmpty(paletteDefinitionCategory)) {
            model.setPaletteDefinitionCategory(paletteDefinitionCategory);
        }

        if (content.isObject()) {
            ObjectNode contentNode = (ObjectNode) content;
            // Rename the pageModels to pages
            JsonNode pages = contentNode.remove("pageModels");
            // A pageModels entry that is JSON null is removed but not copied to pages.
            if (pages != null && !pages.isNull()) {
                contentNode.set("pages", pages);
            }

            JsonNode designExtension = contentNode.path("extension").path("design");
            if (designExtension.isObject()) {
                ObjectNode designNode = (ObjectNode) designExtension;

                JsonNode childModels = designNode.remove("childModels");
                if (childModels != null) {
                    for (JsonNode childModel : childModels) {
                        // The "type" text must name a ModelType constant exactly, otherwise
                        // valueOf throws and this file's import fails.
                        model.addModelReference(ModelType.valueOf(childModel.path("type").asText(null)), childModel.path("key").asText(null));
                    }
                }

                importModelResourcesFromDesignNode(context, designNode);
            }

            // Runs after the design extension has been stripped, so it no longer sees childModels
            // or modelResources.
            importSharedDataForContent(model, contentNode);
            importPackageSpecificData(contentNode);
        }

        // Set last, so the stored content reflects all removals and renames above. Content that is
        // not an object is stored unchanged.
        model.setContent(content);
    }

    protected void importModelResourcesFromDesignNode(Context context, ObjectNode designExtensionNode) {
        JsonNode modelResources = designExtensionNode.remove("modelResources");
        if (modelResources != null && modelResources.isArray()) {
            for (JsonNode modelResourceNode : modelResources) {
                String resourceId = modelResourceNode.path("id").asText(null);
                if (resourceId != null) {
                    // Entries without an id are skipped. The resource type defaults to
                    // "document-file".
                    ImportResource importResource = context.getOrCreateImportResource(resourceId, modelResourceNode.path("type").asText("document-file"));
                    importResource.setResourceType(modelResourceNode.path("resourceType").asText(null));
                    importResource.setName(modelResourceNode.path("name").asText(null));

                    if (modelResourceNode.has("creationTime")) {
                        // Times must be ISO-8601 instants, as Instant.parse requires, or a
                        // DateTimeParseException stops the import.
                        Instant creationTime = Instant.parse(modelResourceNode.get("creationTime").asText());
                        importResource.setCreationTime(creationTime);
                    }
                    importResource.setCreatorId(modelResourceNode.path("creatorId").asText(null));

                    if (modelResourceNode.has("updateTime")) {
                        Instant updateTime = Instant.parse(modelResourceNode.get("updateTime").asText());
                        importResource.setUpdateTime(updateTime);
                    }
                    importResource.setUpdaterId(modelResourceNode.path("updaterId").asText(null));
                }
            }
        }

    }

    /**
     * Hook for each package type to reshape its own content. It receives the node after the common
     * changes above.
     */
    protected abstract void importPackageSpecificData(ObjectNode contentNode);

}
