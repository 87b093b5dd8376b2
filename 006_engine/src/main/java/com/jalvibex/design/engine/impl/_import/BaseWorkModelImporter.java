/*
 * Gives importers shared handling of the extension.design object in imported JSON. Each step
 * removes the field it reads, so consumed export metadata does not remain in the stored content.
 * processDesignExtensionNode then prunes the design and extension objects once they are empty.
 * importSharedDataForContent handles the workspace, tags and template flag in a single pass.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.BiConsumer;

public abstract class BaseWorkModelImporter implements ScopedModelImporter {

    protected void importSharedDataForContent(ImportModel model, JsonNode content) {
        processDesignExtensionNode(model, content, (importModel, designNode) -> {
            importWorkspaceInfoFromDesignNode(model, designNode);
            importTagsFromDesignNode(importModel, designNode);
            importModelTemplateFromDesignNode(importModel, designNode);
        });
    }

    protected void importWorkspaceInfoFromDesignNode(ImportModel model, ObjectNode designNode) {
        JsonNode workspaceNode = designNode.remove("workspace");
        if (workspaceNode != null) {
            // Only a workspace marked as shared changes the model; a non-shared workspace entry is
            // still removed from the design node.
            boolean fromSharedWorkspace = workspaceNode.path("shared").asBoolean(false);
            if (fromSharedWorkspace) {
                model.fromSharedWorkspace();
                model.setAppKey(workspaceNode.path("appKey").asText(null));
                model.setAppName(workspaceNode.path("appName").asText(null));
            }
        }
    }

    protected void importTagsFromDesignNode(ImportModel model, ObjectNode designNode) {
        JsonNode tags = designNode.remove("tags");
        if (tags != null) {
            // Each element is added as text; a JSON-null element adds a null tag.
            for (JsonNode tag : tags) {
                model.addTag(tag.asText(null));
            }
        }
    }

    protected void processDesignExtensionNode(ImportModel model, JsonNode content, BiConsumer<ImportModel, ObjectNode> designExtensionConsumer) {
        // Content that is not a JSON object is left untouched, and the consumer is never called.
        if (!content.isObject()) {
            return;
        }

        ObjectNode contentNode = (ObjectNode) content;
        JsonNode extension = content.path("extension");
        if (extension.isObject()) {
            ObjectNode extensionNode = (ObjectNode) extension;
            JsonNode designExtension = extensionNode.path("design");
            if (designExtension.isObject()) {
                ObjectNode designNode = (ObjectNode) designExtension;
                designExtensionConsumer.accept(model, designNode);

                // If this is empty then remove the design node
                if (designNode.isEmpty()) {
                    extensionNode.remove("design");
                }

                // In case the extension is empty after removing the design node
                if (extensionNode.isEmpty()) {
                    contentNode.remove("extension");
                }
            }
        }
    }

    protected void importModelTemplateFromDesignNode(ImportModel model, ObjectNode designNode) {
        JsonNode template = designNode.remove("template");
        // Only a value that reads as true marks the model as a template; a missing field or false
        // leaves the model unchanged.
        if (template != null && template.asBoolean(false)) {
            model.useAsModelTemplate();
        }
    }
}
