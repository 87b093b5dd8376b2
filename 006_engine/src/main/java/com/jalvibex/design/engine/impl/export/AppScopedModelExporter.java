/*
 * Builds the JSON definition of an app package and plugs into the package-scoped exporter with the
 * .app suffix. Fixed fields come from the model and from the stored app JSON, and JSON that is
 * absent yields nulls through a MissingNode. A page is kept only when the export context returns a
 * page model for its key. Translations, variables, base extensions, child relations and document
 * resources are then added, and a configured interceptor may replace the result.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AppScopedModelExporter extends PackageScopedModelExporter {

    public AppScopedModelExporter(DesignEngineConfiguration configuration) {
        // Passes the ".app" suffix to the package-scoped parent.
        super(configuration, ".app");
    }

    @Override
    protected JsonNode getPackageDefinitionJson(ModelContext packageModelContext, Context context) {
        return getAppDefinitionJson(packageModelContext, context);
    }

    protected JsonNode getAppDefinitionJson(ModelContext appModelContext, Context context) {
        BaseModel appModel = appModelContext.getModel();
        ObjectNode appDefinitionNode = configuration.getObjectMapper().createObjectNode();
        JsonNode node = appModelContext.getModelJsonNode();
        // With a MissingNode every path lookup below returns a missing node, so asText(null) gives
        // null and asBoolean(false) gives false instead of failing.
        if (node == null) {
            node = MissingNode.getInstance();
        }

        appDefinitionNode.put("key", appModel.getKey());
        appDefinitionNode.put("name", appModel.getName());
        // A null description is still written, as a JSON null field.
        appDefinitionNode.put("description", appModel.getDescription());
        appDefinitionNode.put("theme", node.path("theme").asText(null));
        appDefinitionNode.put("icon", node.path("icon").asText(null));
        appDefinitionNode.put("usersAccess", node.path("usersAccess").asText(null));
        appDefinitionNode.put("groupsAccess", node.path("groupsAccess").asText(null));
        appDefinitionNode.put("flowApp", node.path("flowApp").asBoolean(false));
        appDefinitionNode.put("url", node.path("url").asText(null));

        String paletteDefinitionCategory = appModel.getPaletteDefinitionCategory();
        // An empty or null category falls back to engage.
        if (StringUtils.isEmpty(paletteDefinitionCategory)) {
            paletteDefinitionCategory = "engage";
        }
        appDefinitionNode.put("paletteDefinitionCategory", paletteDefinitionCategory);

        String order = node.path("order").asText(null);
        // Order is written only when present, so an absent order leaves no key. A numeric order of
        // 3 is stored as the text "3".
        if (order != null) {
            appDefinitionNode.put("order", order);
        }

        JsonNode pages = node.path("pages");
        if (pages.isArray() && !pages.isEmpty()) {
            for (JsonNode page : pages) {
                String pageKey = page.path("key").asText(null);
                // When the context returns no page model for the key, the page entry is skipped.
                Model pageModel = context.getModel(pageKey, ModelType.page);
                if (pageModel == null) {
                    // There is no model for the app page so ignore it
                    continue;
                }

                // withArrayProperty creates pageModels on first use, so the array appears only if
                // at least one page resolves.
                ArrayNode pagesArray = appDefinitionNode.withArrayProperty("pageModels");

                ObjectNode pageNode = pagesArray.addObject();

                pageNode.put("key", pageKey);
                pageNode.put("name", pageModel.getName());
                pageNode.put("url", page.path("url").asText(null));
                pageNode.put("label", page.path("label").asText(null));
                pageNode.put("accessPermissions", page.path("accessPermissions").asText(null));

                // Each page may carry its own i18n object, copied under the same rules as the app
                // translations.
                addTranslations(pageNode, page.path("i18n"));
            }
        }

        addTranslations(appDefinitionNode, node.path("i18n"));

        addVariables(appDefinitionNode, node.path("variables"));
        
        addModelTemplateAsExtension(appDefinitionNode, appModelContext);
        addTagsAsExtension(appDefinitionNode, appModelContext.getTags());

        // Child relations and document resources are added by the package-scoped parent onto the
        // same definition node.
        addChildRelations(context, appModel, appDefinitionNode);

        addPackageDocumentModelResources(appModelContext, context, appDefinitionNode);

        // The interceptor receives the complete definition, and a null return keeps the node as
        // built.
        if (configuration.getModelExportInterceptor() != null) {
            ObjectNode interceptedAppModel = configuration.getModelExportInterceptor().interceptAppModelExport(appDefinitionNode, appModelContext, context);
            if (interceptedAppModel != null) {
                appDefinitionNode = interceptedAppModel;
            }
        }

        return appDefinitionNode;
    }

    /**
     * Copies i18n only when it is an object with at least one field; a missing node has size zero
     * and is skipped. The deep copy keeps later edits from reaching the source JSON.
     */
    protected void addTranslations(ObjectNode node, JsonNode i18nNode) {
        if ((i18nNode.size() > 0) && i18nNode.isObject()) {
            node.set("i18n", i18nNode.deepCopy());
        }
    }
    
    /**
     * Rebuilds each variable as an object with type and name, each null when absent, plus value,
     * label and description only when present. Input that is not an object, or is empty, writes no
     * variables key at all. For example, {a:{type:string,value:1}} becomes
     * {a:{type:string,name:null,value:1}}.
     */
    protected void addVariables(ObjectNode node, JsonNode variablesNode) {
        if (!variablesNode.isObject() || variablesNode.isEmpty()) {
            return;
        }
        
        Iterator<Map.Entry<String, JsonNode>> variableFieldsIterator = variablesNode.fields();
        ObjectNode variables = node.putObject("variables");
        while(variableFieldsIterator.hasNext()) {
            Map.Entry<String, JsonNode> field = variableFieldsIterator.next();
            JsonNode fieldNode = field.getValue();

            ObjectNode variableFieldNode = variables.putObject(field.getKey())
                    .put("type", fieldNode.path("type").asText(null))
                    .put("name", fieldNode.path("name").asText(null));

            extractAndAddNode(variableFieldNode, fieldNode, "value");
            extractAndAddNode(variableFieldNode, fieldNode, "label");
            extractAndAddNode(variableFieldNode, fieldNode, "description");
        }
    }

    /**
     * Missing and JSON-null values are skipped. Unlike addTranslations, the value node is set
     * without a copy, so source and target share it.
     */
    protected void extractAndAddNode(ObjectNode target, JsonNode source, String propertyName) {
        JsonNode valueNode = source.path(propertyName);
        if (!valueNode.isMissingNode() && !valueNode.isNull()) {
            target.set(propertyName, valueNode);
        }
    }
}
