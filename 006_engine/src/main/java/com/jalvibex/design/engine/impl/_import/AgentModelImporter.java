/*
 * Imports ".agent" files. It reads the JSON content, gets or creates the import model for the
 * "key" field, and copies the name and description. For an agent whose type is "externalAgent", it
 * takes the palette key out of extension.design.palette and resolves the palette model for the
 * context's workspace, failing if none is found. It then stores the palette id and rebuilds
 * externalAgentSettings from the stencil that matches the settings' type. Finally, the shared
 * design data is consumed from the extension, and the modified JSON is stored as the model
 * content.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;

public class AgentModelImporter extends BaseWorkModelImporter {

    protected final DesignEngineConfiguration configuration;

    public AgentModelImporter(DesignEngineConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public boolean canImportModel(String filename) {
        return filename.endsWith(".agent");
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        return modelType == ModelType.agent && filename.endsWith(".agent");
    }

    @Override
    public void importModel(String filename, Context context) {
        JsonNode content = context.getContent().asJson();

        // asText(null) turns a missing or JSON-null field into null instead of an empty string;
        // the same applies to the fields read below.
        String key = content.path("key").asText(null);

        ImportModel model = context.getOrCreateImportModel(key, ModelType.agent);
        model.setName(content.path("name").asText(null));
        model.setDescription(content.path("description").asText(null));

        String agentType = content.path("type").asText(null);
        if ("externalAgent".equals(agentType)) {
            // Resolve the palette definition referenced by the design extension
            AtomicReference<String> paletteDefinitionKey = new AtomicReference<>();
            processDesignExtensionNode(model, content, (unused, designNode) -> {
                JsonNode palette = designNode.remove("palette");
                if (palette != null) {
                    paletteDefinitionKey.set(palette.asText(null));
                }
            });

            // getPaletteModel throws when no palette resolves, which ends the import before any
            // content is set on the model.
            PaletteModel paletteModel = getPaletteModel(paletteDefinitionKey.get(), key, context);
            model.setPaletteDefinitionKey(paletteModel.getId());

            // Rebuild the external agent settings based on the palette model
            if (content.isObject()) {
                ObjectNode contentNode = (ObjectNode) content;

                // The runtime settings are always removed. They are rebuilt only when they were a
                // JSON object, so settings of any other shape are dropped from the content.
                JsonNode runtimeExternalAgentSettings = contentNode.remove("externalAgentSettings");
                if (runtimeExternalAgentSettings != null && runtimeExternalAgentSettings.isObject()) {
                    ObjectNode externalAgentSettingsNode = contentNode.putObject("externalAgentSettings");
                    addExternalAgentSettings(externalAgentSettingsNode, runtimeExternalAgentSettings, paletteModel);
                }
            }
        }

        importSharedDataForContent(model, content);

        model.setContent(content);
    }

    protected void addExternalAgentSettings(ObjectNode externalAgentSettings, JsonNode runtimeExternalAgentSettings, PaletteModel paletteModel) {
        // A missing type is written as JSON null.
        String externalAgentType = runtimeExternalAgentSettings.path("type").asText(null);
        externalAgentSettings.put("type", externalAgentType);

        // Make sure to copy over important properties
        CommonJsonUtil.copyValue("apiKey", externalAgentSettings, runtimeExternalAgentSettings);
        CommonJsonUtil.copyValue("timeoutSeconds", externalAgentSettings, runtimeExternalAgentSettings);

        Stencil stencil = paletteModel.getStencil(externalAgentType);
        // Without a stencil for the type, no "properties" object is written at all.
        if (stencil != null) {
            Map<String, Property> stencilProperties = paletteModel.getStencilProperties(stencil);

            ObjectNode propertiesNode = externalAgentSettings.putObject("properties");

            for (Property stencilProperty : stencilProperties.values()) {
                addProperty(propertiesNode, stencilProperty, runtimeExternalAgentSettings);
            }
        }
    }

    /**
     * Copies one stencil property into the rebuilt settings. With a path mapping, it creates an
     * object under the property id, and each mapping key becomes a field of that object, filled
     * from the mapped source path. Without a mapping, the value at the property's path is written
     * directly under the property id.
     */
    protected void addProperty(ObjectNode propertiesNode, Property property, JsonNode runtimeExternalAgentSettings) {
        Map<String, String> pathMapping = property.getPathMapping();
        if (pathMapping != null && !pathMapping.isEmpty()) {
            ObjectNode targetNode = propertiesNode.putObject(property.getId());
            for (Map.Entry<String, String> entry : pathMapping.entrySet()) {
                String targetProperty = entry.getKey();
                String sourcePath = entry.getValue();

                JsonNode sourceValue = CommonJsonUtil.findValueFromPath(sourcePath, runtimeExternalAgentSettings);
                CommonJsonUtil.setValue(sourceValue, targetProperty, targetNode);
            }

        } else {
            String path = property.getPath();
            if (path == null) {
                // Default to the property ID under the properties node
                path = "properties." + property.getId();
            }

            JsonNode valueFromPath = CommonJsonUtil.findValueFromPath(path, runtimeExternalAgentSettings);
            CommonJsonUtil.setValue(valueFromPath, property.getId(), propertiesNode);
        }
    }

    /**
     * Resolves the palette for the agent model type in the import's workspace. The exception
     * message names the model key, the workspace key and the tenant, to make a missing palette
     * easy to locate.
     */
    protected PaletteModel getPaletteModel(String paletteKey, String modelKey, Context context) {
        Workspace workspace = context.getWorkspace();
        PaletteModel paletteModel = PaletteUtil.getPaletteModel(paletteKey, ModelType.agent, workspace, configuration);
        if (paletteModel != null) {
            return paletteModel;
        }

        throw new FlowableObjectNotFoundException("There is no palette definition for " + ModelType.agent + " importing model " + modelKey
                + " in workspace " + workspace.getKey() + " in tenant " + workspace.getTenantId());
    }

}
