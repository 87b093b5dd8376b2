/*
 * Importers are picked by filename, optionally narrowed to a model type, and then importModel
 * reads the file through the Context's Content and fills ImportModel and ImportResource objects
 * that the Context creates or returns by key. The Context's key-value store lets one file leave
 * data for a file handled later in the same import. Template variations use it when they arrive
 * before their template.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.Workspace;

import java.time.Instant;

public interface ScopedModelImporter {

    boolean canImportModel(String filename);

    /**
     * The importers in this document match here only when both the type and the filename suffix
     * fit, and the template importer never matches.
     */
    boolean canImportModel(String filename, ModelType modelType);

    void importModel(String filename, Context context);

    interface Context {

        boolean isPackageImport();

        /**
         * This lets an importer look for a model without creating one, which
         * getOrCreateImportModel would do.
         */
        boolean hasImportModel(String key, ModelType modelType);

        ImportModel getOrCreateImportModel(String key, ModelType modelType);

        ImportResource getOrCreateImportResource(String resourceKey, String resourceType);

        Content getContent();

        Workspace getWorkspace();

        String getWorkspaceKey();

        String getTenantId();

        /**
         * The store outlives a single file, so keys must be unique across the files of one import,
         * such as "<templateKey>.tplvariation".
         */
        void putInStore(String key, Object value);

        Object getFromStore(String key);

    }

    interface Content {

        String getFilename();

        String asString();

        /**
         * The same file is offered as text, parsed JSON or raw bytes, and each importer picks the
         * form it needs.
         */
        JsonNode asJson();

        byte[] asByteArray();

    }

    interface ImportModel {

        ModelType getModelType();

        String getKey();

        String getName();

        void setName(String name);

        String getDescription();

        void setDescription(String description);

        JsonNode getContent();

        void setContent(JsonNode content);

        void setModelSvg(String modelSvg);

        void addModelReference(ModelType modelReferenceType, String modelReferenceKey);

        void addTag(String tag);

        void fromSharedWorkspace();

        void setAppKey(String appKey);

        void setAppName(String appName);

        void setPaletteDefinitionKey(String paletteDefinitionKey);

        void setPaletteDefinitionCategory(String paletteDefinitionCategory);

        void useAsModelTemplate();

        void markAsPluginModel();
    }

    interface ImportResource {

        String getId();

        void setName(String name);

        void setType(String type);

        void setResourceType(String resourceType);

        void setContent(byte[] content);

        void setCreationTime(Instant creationTime);

        void setCreatorId(String creatorId);

        void setUpdateTime(Instant updateTime);

        void setUpdaterId(String updaterId);
    }
}
