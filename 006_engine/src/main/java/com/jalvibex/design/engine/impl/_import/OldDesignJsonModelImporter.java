/*
 * Imports an older design export, where each file arrives separately through importModel and is
 * routed by its path. A root-level file with no folder is read as the app definition, and its
 * model lists become model references. A file under a known folder is mapped to a model type and
 * imported as model JSON, an SVG preview, a liquibase changelog or a template file. A model and
 * its SVG, or a template file and its metadata, can arrive in either order. So the first half of
 * each pair is parked in an OldImportCache kept in the context store and joined when the other
 * half appears.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.palette.api.repository.PaletteDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class OldDesignJsonModelImporter implements ScopedModelImporter {

    /**
     * Folder prefixes of the old export. getModelTypeFromOldFilenameInFolder matches each one with
     * a trailing slash, so "bpmn-models/x.json" maps to bpmn but "bpmn-models-x.json" does not.
     */
    private static final String MODEL_BPMN_DIRECTORY = "bpmn-models";
    private static final String MODEL_FORM_DIRECTORY = "form-models";
    private static final String MODEL_DECISION_TABLE_DIRECTORY = "decision-table-models";
    private static final String MODEL_DECISION_SERVICE_DIRECTORY = "decision-service-models";
    private static final String MODEL_CMMN_DIRECTORY = "cmmn-models";
    private static final String MODEL_ACTION_DIRECTORY = "action-models";
    private static final String MODEL_DOCUMENT_DIRECTORY = "document-models";
    private static final String MODEL_USER_DIRECTORY = "user-models";
    private static final String MODEL_PAGE_DIRECTORY = "page-models";
    private static final String MODEL_SECURITY_POLICY_DIRECTORY = "security-policy-models";
    private static final String MODEL_DATA_OBJECT_DIRECTORY = "data-object-models";
    private static final String MODEL_TEMPLATE_DIRECTORY = "template-models";
    private static final String MODEL_SERVICE_DEFINITION_DIRECTORY = "service-models";
    private static final String MODEL_LIQUIBASE_CHANGELOG_DIRECTORY = "liquibase-models";
    private static final String MODEL_CHANNEL_DIRECTORY = "channel-models";
    private static final String MODEL_EVENT_DIRECTORY = "event-models";
    private static final String MODEL_QUERY_DIRECTORY = "query-models";
    private static final String MODEL_VARIABLE_EXTRACTOR_DIRECTORY = "variable-extractor-models";
    private static final String MODEL_SEQUENCE_DIRECTORY = "sequence-models";

    protected final DesignEngineConfiguration configuration;
    /**
     * Changelog files under the liquibase folder are handed to this delegate. Its own filename
     * check decides which of them are imported.
     */
    protected final ScopedModelImporter liquibaseModelImporter;

    public OldDesignJsonModelImporter(DesignEngineConfiguration configuration) {
        this.configuration = configuration;
        this.liquibaseModelImporter = ModelImportType.liquibase.createModelImporter(configuration);
    }

    @Override
    public boolean canImportModel(String filename) {
        // A root-level JSON file is taken as the app export, but a root-level ".user.json" is
        // refused by this importer.
        if (!filename.contains("/") && filename.endsWith(".json") && !filename.endsWith(".user.json")) {
            return true;
        }
        // Any path with a folder is accepted here, even one in an unknown folder. importModel then
        // skips files whose folder maps to no model type.
        if (filename.contains("/")) {
            return true;
        }

        return false;
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        // Returns false for every type, so this importer is chosen by filename alone.
        return false;
    }

    @Override
    public void importModel(String filename, Context context) {
        // No slash means the root app file, the same case the first branch of canImportModel
        // accepts.
        if (!filename.contains("/")) {
            createAppImportModelFromOldDesignExport(context);

        } else {
            ModelType modelType = getModelTypeFromOldFilenameInFolder(filename);
            // A file in an unknown folder is skipped silently.
            if (modelType == null) {
                return;
            }

            importModel(modelType, filename, context);
        }
    }

    /**
     * Branch order matters: liquibase is tested before the JSON suffixes, and those are tested
     * before template. So a ".json" file under template-models is imported as a model, not as a
     * template file.
     */
    protected void importModel(ModelType modelType, String filename, Context context) {
        if (modelType == ModelType.liquibase) {
            if (liquibaseModelImporter.canImportModel(filename)) {
                // The folder is stripped before delegating, so "liquibase-models/changelog.xml"
                // becomes "changelog.xml".
                String filenameWithoutForwardSlash = filename.substring(filename.indexOf('/') + 1);
                liquibaseModelImporter.importModel(filenameWithoutForwardSlash, context);
            }

        } else if (filename.endsWith(".query") || filename.endsWith(".extractor") || filename.endsWith(".json")) {
            ImportModel model = importModelFromOldDesignExport(context, modelType);

            // The pairing key is the name without its folder and last suffix. For example,
            // "bpmn-models/order.json" and "bpmn-models/order.svg" both give "order", so the model
            // and its SVG share one cache entry.
            String filenameWithoutForwardSlashAndSuffix = filename.substring(filename.indexOf('/') + 1, filename.lastIndexOf('.'));

            OldImportCache importCache = getOrCreateOldImportCache(context);
            Pair<ImportModel, String> modelAndSvg = importCache.findModelSvg(modelType, filenameWithoutForwardSlashAndSuffix);

            // If an SVG for the same type and name was seen earlier, it is attached now. Otherwise
            // the model is parked so that a later SVG can find it.
            if (modelAndSvg != null) {
                model.setModelSvg(modelAndSvg.getRight());

            } else {
                importCache.addModelSvg(modelType, filenameWithoutForwardSlashAndSuffix, model);
            }

        } else if (modelType == ModelType.template) {
            // A template variation comes as a metadata file and a separate content file, which are
            // joined through the cache.
            if (filename.endsWith(".templateFileMetadata")) {
                importTemplateVariationMetadata(filename, context);

            } else {
                importTemplateFile(filename, context);
            }

        } else {
            // Other files in a model folder are used only if they are SVG previews; everything
            // else is ignored.
            if (filename.endsWith(".svg")) {
                importModelSvg(modelType, filename, context);
            }
        }
    }

    protected ModelType getModelTypeFromOldFilenameInFolder(String filename) {
        if (filename.startsWith(MODEL_BPMN_DIRECTORY + "/")) {
            return ModelType.bpmn;

        } else if (filename.startsWith(MODEL_CMMN_DIRECTORY + "/")) {
            return ModelType.cmmn;

        } else if (filename.startsWith(MODEL_FORM_DIRECTORY + "/")) {
            return ModelType.form;

        } else if (filename.startsWith(MODEL_PAGE_DIRECTORY + "/")) {
            return ModelType.page;

        } else if (filename.startsWith(MODEL_DECISION_TABLE_DIRECTORY + "/")) {
            return ModelType.dmn;

        } else if (filename.startsWith(MODEL_DECISION_SERVICE_DIRECTORY + "/")) {
            return ModelType.decisionService;

        } else if (filename.startsWith(MODEL_ACTION_DIRECTORY + "/")) {
            return ModelType.action;

        } else if (filename.startsWith(MODEL_DOCUMENT_DIRECTORY + "/")) {
            return ModelType.document;

        } else if (filename.startsWith(MODEL_USER_DIRECTORY + "/")) {
            return ModelType.user;

        } else if (filename.startsWith(MODEL_SECURITY_POLICY_DIRECTORY + "/")) {
            return ModelType.security;

        } else if (filename.startsWith(MODEL_DATA_OBJECT_DIRECTORY + "/")) {
            return ModelType.dataObject;

        } else if (filename.startsWith(MODEL_LIQUIBASE_CHANGELOG_DIRECTORY + "/")) {
            return ModelType.liquibase;

        } else if (filename.startsWith(MODEL_TEMPLATE_DIRECTORY + "/")) {
            return ModelType.template;

        } else if (filename.startsWith(MODEL_SERVICE_DEFINITION_DIRECTORY + "/")) {
            return ModelType.service;

        } else if (filename.startsWith(MODEL_CHANNEL_DIRECTORY + "/")) {
            return ModelType.channel;

        } else if (filename.startsWith(MODEL_EVENT_DIRECTORY + "/")) {
            return ModelType.event;

        } else if (filename.startsWith(MODEL_QUERY_DIRECTORY + "/")) {
            return ModelType.query;

        } else if (filename.startsWith(MODEL_VARIABLE_EXTRACTOR_DIRECTORY + "/")) {
            return ModelType.variableExtractor;

        } else if (filename.startsWith(MODEL_SEQUENCE_DIRECTORY + "/")) {
            return ModelType.sequence;

        } else {
            return null;
        }
    }

    /**
     * The app's key, name and description come from the top level of the export. The model lists
     * inside editorJson become model references.
     */
    protected void createAppImportModelFromOldDesignExport(Context context) {
        JsonNode exportJsonNode = context.getContent().asJson();

        String key = exportJsonNode.path("key").asText(null);

        ImportModel model = context.getOrCreateImportModel(key, ModelType.app);
        model.setName(exportJsonNode.path("name").asText(null));
        model.setDescription(exportJsonNode.path("description").asText(null));

        JsonNode contentNode = exportJsonNode.path("editorJson");
        if (!contentNode.isMissingNode()) {
            ObjectNode contentObjectNode = (ObjectNode) contentNode;
            // remove returns each list and also deletes it from editorJson, so the content stored
            // below no longer carries these lists.
            addAppOldDesignModels(model, ModelType.bpmn, contentObjectNode.remove("models"));
            addAppOldDesignModels(model, ModelType.cmmn, contentObjectNode.remove("cmmnModels"));
            addAppOldDesignModels(model, ModelType.form, contentObjectNode.remove("formModels"));
            addAppOldDesignModels(model, ModelType.dmn, contentObjectNode.remove("dmnModels"));
            addAppOldDesignModels(model, ModelType.decisionService, contentObjectNode.remove("decisionServiceModels"));
            addAppOldDesignWorkModels(model, contentObjectNode.remove("workModels"));
            // linkedModels is dropped without creating any references.
            contentObjectNode.remove("linkedModels");

            model.setContent(contentNode);
        }

        addTagsToModel(model, exportJsonNode.path("tags"));

    }

    protected ImportModel importModelFromOldDesignExport(Context context, ModelType modelType) {
        JsonNode exportJsonNode = context.getContent().asJson();

        String key = exportJsonNode.path("key").asText(null);
        ModelType type = modelType;
        String name = exportJsonNode.path("name").asText(null);
        String description = exportJsonNode.path("description").asText(null);
        JsonNode editorJsonNode = exportJsonNode.path("editorJson");

        ImportModel model = context.getOrCreateImportModel(key, type);
        model.setName(name);
        model.setDescription(description);
        // A missing editorJson leaves the content null instead of storing a missing node.
        model.setContent(!editorJsonNode.isMissingNode() ? editorJsonNode : null);

        addTagsToModel(model, exportJsonNode.path("tags"));

        if (PaletteUtil.supportsPalette(modelType)) {
            // The palette key sits at editorJson.stencilset.paletteKey. If either level is absent,
            // path yields a missing node and the key is null.
            String paletteKey = editorJsonNode.path("stencilset").path("paletteKey").asText(null);

            PaletteDefinition paletteDefinition = PaletteUtil.getPaletteDefinition(paletteKey, modelType,
                    context.getTenantId(), configuration.getPaletteRepositoryService());

            // If no palette definition is found, the model gets no palette key and the import goes
            // on.
            if (paletteDefinition != null) {
                model.setPaletteDefinitionKey(paletteDefinition.getKey());
            }
        }

        return model;
    }

    /**
     * Registers the resource described by a ".templateFileMetadata" file. If the template file
     * itself was read first, its bytes are attached here.
     */
    protected void importTemplateVariationMetadata(String filename, Context context) {
        String filenameWithoutFolderAndSuffix = filename.substring(filename.indexOf('/') + 1, filename.lastIndexOf('.'));

        JsonNode metadata = context.getContent().asJson();

        // Without an "id", the resource id falls back to the file name. For example,
        // "template-models/invoice.templateFileMetadata" gives "invoice".
        String resourceId = metadata.path("id").asText(filenameWithoutFolderAndSuffix);
        // The same "template-file" default is used both when creating the resource and when
        // setting its type, so the two agree. The name defaults to the full path.
        ImportResource resource = context.getOrCreateImportResource(resourceId, metadata.path("type").asText("template-file"));
        resource.setName(metadata.path("name").asText(filename));
        resource.setType(metadata.path("type").asText("template-file"));
        resource.setResourceType(metadata.path("resourceType").asText(null));

        OldImportCache importCache = getOrCreateOldImportCache(context);
        // Bytes match by prefix: a stored file name that starts with the resource id. With no
        // match, the resource waits in the cache for its file.
        byte[] bytes = importCache.findTemplateFileBytes(resourceId);
        if (bytes != null) {
            resource.setContent(bytes);

        } else {
            importCache.addImportResource(resource);
        }
    }

    protected void importTemplateFile(String filename, Context context) {
        // Only the folder is removed here and the suffix is kept, because the name is matched
        // against resource ids by prefix.
        String filenameWithoutForwardSlash = StringUtils.substringAfter(filename, '/');

        OldImportCache importCache = getOrCreateOldImportCache(context);

        byte[] bytes = context.getContent().asByteArray();

        // If the metadata came first, the bytes go straight into its resource. That resource is
        // then taken out of the cache so no later file can match it. Otherwise the bytes wait for
        // their metadata.
        ImportResource importResource = importCache.findResourceForTemplateFile(filenameWithoutForwardSlash);
        if (importResource == null) {
            importCache.addTemplateFileBytes(filenameWithoutForwardSlash, bytes);

        } else {
            importResource.setContent(bytes);
            importCache.removeImportResource(importResource);
        }
    }

    /**
     * Mirrors the JSON branch of importModel with the same cache key. The SVG is attached to a
     * model that is already parked, or is stored until that model arrives.
     */
    protected void importModelSvg(ModelType modelType, String filename, Context context) {
        String filenameWithoutForwardSlashAndSuffix = filename.substring(filename.indexOf('/') + 1, filename.lastIndexOf('.'));
        OldImportCache importCache = getOrCreateOldImportCache(context);
        Pair<ImportModel, String> modelAndSvg = importCache.findModelSvg(modelType, filenameWithoutForwardSlashAndSuffix);
        String modelSvg = context.getContent().asString();

        if (modelAndSvg != null) {
            modelAndSvg.getLeft().setModelSvg(modelSvg);

        } else {
            importCache.addModelSvg(modelType, filenameWithoutForwardSlashAndSuffix, modelSvg);
        }
    }

    /**
     * Adds one reference per array entry, using each entry's "key". A null or non-array list adds
     * nothing.
     */
    protected void addAppOldDesignModels(ImportModel importModel, ModelType modelType, JsonNode models) {
        if (models != null && models.isArray()) {
            for (JsonNode model : models) {
                importModel.addModelReference(modelType, model.path("key").asText(null));
            }
        }
    }

    /**
     * Work models carry a numeric type code, which ModelType.fromDbCode turns into a model type.
     */
    protected void addAppOldDesignWorkModels(ImportModel importModel, JsonNode workModels) {
        if (workModels != null && workModels.isArray()) {
            for (JsonNode model : workModels) {
                // A missing modelType yields -1, which fails the non-negative check below, so the
                // entry is skipped.
                int modelType = model.path("modelType").asInt(-1);
                if (modelType == 15) {
                    // Old design work model type 15 is imported as a template
                    importModel.addModelReference(ModelType.template, model.path("key").asText(null));

                } else if (modelType >= 0) {
                    importModel.addModelReference(ModelType.fromDbCode(modelType), model.path("key").asText(null));
                }
            }
        }
    }

    /**
     * Accepts both tag shapes: plain strings, and objects with a "name" field. Callers here pass
     * path("tags"), so a missing field arrives as a missing node that iterates over nothing.
     */
    protected void addTagsToModel(ImportModel model, JsonNode tags) {
        if (tags != null) {
            for (JsonNode tag : tags) {
                if (tag.isTextual()) {
                    // Old tag format only contained tag names
                    model.addTag(tag.asText(null));

                } else {
                    model.addTag(tag.path("name").asText(null));
                }
            }
        }
    }

    /**
     * The first call for a context creates the cache under "oldImportCache", and later calls on
     * that context get the same instance. This sharing is what lets the two halves of a pair, read
     * from different files, meet.
     */
    protected OldImportCache getOrCreateOldImportCache(Context context) {
        OldImportCache importCache = (OldImportCache) context.getFromStore("oldImportCache");
        if (importCache == null) {
            importCache = new OldImportCache();
            context.putInStore("oldImportCache", importCache);
        }

        return importCache;
    }

    /**
     * Holds the unmatched half of each pair until its partner arrives. All three collections are
     * created lazily, so every finder treats a null collection as empty.
     */
    protected static class OldImportCache {

        /**
         * Template file bytes, keyed by file name without folder, waiting for their metadata.
         */
        protected Map<String, byte[]> oldTemplateFileBytes;

        /**
         * Keyed by model type and base name. The value holds either a parked model with the right
         * side null, or a parked SVG with the left side null.
         */
        protected Map<Pair<ModelType, String>, Pair<ImportModel, String>> modelSvgs;

        /**
         * Template resources whose bytes have not been read yet.
         */
        protected Collection<ImportResource> importResources;

        protected void addTemplateFileBytes(String filename, byte[] bytes) {
            if (oldTemplateFileBytes == null) {
                oldTemplateFileBytes = new HashMap<>();
            }

            // A second file with the same name replaces the earlier bytes.
            oldTemplateFileBytes.put(filename, bytes);
        }

        protected void addImportResource(ImportResource resource) {
            if (importResources == null) {
                importResources = new ArrayList<>();
            }

            importResources.add(resource);
        }

        protected void removeImportResource(ImportResource resource) {
            if (importResources != null) {
                importResources.remove(resource);
            }
        }

        protected ImportResource findResourceForTemplateFile(String filename) {
            if (importResources == null) {
                return null;
            }

            for (ImportResource importResource : importResources) {
                // The first resource, in insertion order, whose id is a prefix of the file name
                // wins. For example, id "invoice" matches "invoice.docx".
                if (filename.startsWith(importResource.getId())) {
                    return importResource;
                }
            }

            return null;
        }

        protected byte[] findTemplateFileBytes(String resourceId) {
            if (oldTemplateFileBytes == null) {
                return null;
            }

            // Returns the bytes of the first stored name that starts with the resource id, in
            // HashMap iteration order.
            for (Map.Entry<String, byte[]> entry : oldTemplateFileBytes.entrySet()) {
                String filename = entry.getKey();
                if (filename.startsWith(resourceId)) {
                    return entry.getValue();
                }
            }

            return null;
        }

        public Pair<ImportModel, String> findModelSvg(ModelType modelType, String filename) {
            if (modelSvgs == null) {
                return null;
            }

            // Exact lookup: Pair equality compares both the type and the name.
            return modelSvgs.get(Pair.of(modelType, filename));
        }

        public void addModelSvg(ModelType modelType, String filename, ImportModel model) {
            if (modelSvgs == null) {
                modelSvgs = new HashMap<>();
            }

            // Parks a model whose SVG has not been seen yet. A later put for the same key replaces
            // this entry.
            modelSvgs.put(Pair.of(modelType, filename), Pair.of(model, null));
        }

        public void addModelSvg(ModelType modelType, String filename, String modelSvg) {
            if (modelSvgs == null) {
                modelSvgs = new HashMap<>();
            }

            // Parks an SVG whose model has not been seen yet.
            modelSvgs.put(Pair.of(modelType, filename), Pair.of(null, modelSvg));
        }
    }
}
