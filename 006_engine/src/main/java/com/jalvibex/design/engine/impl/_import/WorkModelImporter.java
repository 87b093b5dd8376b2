/*
 * Imports one configured model type, chosen by one filename suffix. It copies key, name,
 * description and shared data from the JSON, then rewrites runtime form keys into design form
 * references inside the same JSON node and stores that node as the model content.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;

import java.util.Iterator;
import java.util.Map;

public class WorkModelImporter extends BaseWorkModelImporter {

    protected final ModelType modelType;
    protected final String suffix;

    /**
     * The suffix is matched with a case-sensitive endsWith, so it must include any leading dot it
     * needs.
     */
    public WorkModelImporter(ModelType modelType, String suffix) {
        this.modelType = modelType;
        this.suffix = suffix;
    }


    @Override
    public boolean canImportModel(String filename) {
        return filename.endsWith(this.suffix);
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        return this.modelType == modelType && filename.endsWith(this.suffix);
    }

    @Override
    public void importModel(String filename, Context context) {
        JsonNode content = context.getContent().asJson();

        String key = content.path("key").asText(null);
        ImportModel model = context.getOrCreateImportModel(key, this.modelType);
        model.setName(content.path("name").asText(null));
        model.setDescription(content.path("description").asText(null));
        importSharedDataForContent(model, content);

        // Non-object content, such as an array, is stored without the form rewrite.
        if (content.isObject()) {
            // Turn plain form keys into design form references of the form { "key": ... }
            ObjectNode contentObject = (ObjectNode) content;
            // Removing and re-adding moves the entry to the end, for example {"formKey":"f1"}
            // becomes {"form":{"key":"f1"}}, and a JSON-null formKey is dropped with no
            // replacement.
            JsonNode formKey = contentObject.remove("formKey");
            if (formKey != null && !formKey.isNull()) {
                contentObject.putObject("form").put("key", formKey.asText(null));
            }

            // Each non-null entry is wrapped, so {"forms":{"start":"f1","end":null}} becomes
            // {"forms":{"start":{"key":"f1"}}}.
            JsonNode forms = contentObject.remove("forms");
            if (forms != null && !forms.isNull()) {
                ObjectNode designForms = contentObject.putObject("forms");
                for (Iterator<Map.Entry<String, JsonNode>> fields = forms.fields(); fields.hasNext(); ) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    // Null entries are dropped rather than wrapped, so the new "forms" object can
                    // hold fewer entries than the original.
                    if (!field.getValue().isNull()) {
                        designForms.putObject(field.getKey()).put("key", field.getValue().asText());
                    }
                }
            }
        }

        // The node stored here is the one read from the Content and rewritten in place above.
        model.setContent(content);
    }
}
