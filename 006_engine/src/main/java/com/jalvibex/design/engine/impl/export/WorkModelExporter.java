/*
 * Exports a work model as one JSON asset named by prefix, key and suffix. A copy of the stored
 * JSON gets name, key and any non-empty description. Embedded form objects are reduced to their
 * keys, "fullForms" is dropped, and security models are marked with a type. Inherited helpers add
 * template, workspace and tag extensions, and an optional interceptor may replace the node before
 * it is serialized.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class WorkModelExporter extends BaseWorkModelExporter {

    protected final String prefix;
    protected final String suffix;

    public WorkModelExporter(String prefix, String suffix, DesignEngineConfiguration configuration) {
        super(configuration);
        // A given prefix gains a trailing dash: prefix "case", suffix ".json" and key "k1" give
        // "case-k1.json"; null for both gives just "k1".
        this.prefix = prefix == null ? "" : prefix + "-";
        this.suffix = suffix == null ? "" : suffix;
    }

    @Override
    public byte[] getModelBytes(ModelContext modelContext, Context context) {
        JsonNode node = modelContext.getModelJsonNode();
        BaseModel model = modelContext.getModel();

        // The deep copy keeps these edits off the model's own JSON; the cast requires the stored
        // JSON to be an object.
        ObjectNode workNode = node != null
                ? (ObjectNode) node.deepCopy() : configuration.getObjectMapper().createObjectNode();
        workNode.put("name", model.getName());
        workNode.put("key", model.getKey());
        if (StringUtils.isNotEmpty(model.getDescription())) {
            workNode.put("description", model.getDescription());
        }
        // The "form" object is always removed; it becomes a "formKey" field only when it has a
        // "key", otherwise it is dropped.
        JsonNode formNode = workNode.remove("form");
        if (formNode != null && formNode.has("key")) {
            String formKey = formNode.path("key").asText(null);
            workNode.put("formKey", formKey);
        }
        
        if (workNode.has("forms")) {
            // The original node is captured before putObject replaces "forms" with an empty
            // object, so the loop reads the old entries while filling the new node.
            JsonNode formsNode = workNode.get("forms"); 
            ObjectNode newFormsNode = workNode.putObject("forms");
            Iterator<String> itr = formsNode.fieldNames();
            
            while (itr.hasNext()) {
                String field = itr.next();
                formNode = formsNode.get(field);
                // An entry such as "start": {"key": "f1"} becomes "start": "f1"; non-object or
                // keyless entries are copied as they are.
                if (formNode.isObject() && formNode.has("key")) {
                    newFormsNode.put(field, formNode.get("key").asText());
                } else {
                    newFormsNode.set(field, formNode);
                }
            }
            // "fullForms" is removed only when "forms" is present.
            if (workNode.has("fullForms")) {
                workNode.remove("fullForms");
            }
        }
        
        // Security models are marked with type "security" so the exported JSON records their kind.
        if (ModelType.security.matches(model.getModelType())) {
            workNode.put("type", "security");
        }
        
        addModelTemplateAsExtension(workNode, modelContext);
        addWorkspaceInfoAsExtension(workNode, modelContext, context);
        addTagsAsExtension(workNode, modelContext.getTags());
        
        if (configuration.getModelExportInterceptor() != null) {
            // A null result from the interceptor keeps the node built above.
            ObjectNode interceptedWorkModel = configuration.getModelExportInterceptor().interceptWorkModelExport(workNode, modelContext, context);
            if (interceptedWorkModel != null) {
                workNode = interceptedWorkModel;
            }
        }
        
        return jsonAsBytes(workNode);
    }

    @Override
    public void exportModelAssets(ModelContext modelContext, Context context) {
        byte[] modelBytes = getModelBytes(modelContext, context);
        BaseModel model = modelContext.getModel();
        context.addAsset(prefix + model.getKey() + suffix, modelBytes);
    }

}
