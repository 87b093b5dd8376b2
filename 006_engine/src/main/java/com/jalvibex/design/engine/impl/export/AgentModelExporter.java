/*
 * Serializes an agent model to JSON bytes and adds them to an export as an asset named after the
 * model key. It starts from a deep copy of the stored model JSON, or from an empty object, and
 * overwrites name, key and description from the model. For the externalAgent type it rebuilds the
 * external agent settings from the palette stencil that matches the chosen vendor. Base helpers
 * then add template, workspace and tag extensions, and a configured interceptor may replace the
 * whole node before it is serialized.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;

public class AgentModelExporter extends BaseWorkModelExporter {

    public AgentModelExporter(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public byte[] getModelBytes(ModelContext modelContext, Context context) {
        JsonNode node = modelContext.getModelJsonNode();
        BaseModel model = modelContext.getModel();
        // The node is edited in place below, so copying keeps the stored model JSON unchanged.
        ObjectNode workNode = node != null ? (ObjectNode) node.deepCopy() : configuration.getObjectMapper().createObjectNode();

        workNode.put("name", model.getName());
        workNode.put("key", model.getKey());
        // Description is written only when it is non-empty; otherwise any description already
        // present in the stored JSON stays in the copy.
        if (StringUtils.isNotEmpty(model.getDescription())) {
            workNode.put("description", model.getDescription());
        }

        String agentType = workNode.path("type").asText(null);
        if ("externalAgent".equals(agentType)) {
            // Throws FlowableObjectNotFoundException when no palette is found, so an external
            // agent cannot be exported without one.
            PaletteModel paletteModel = getPaletteModel(model);

            ObjectNode designNode = workNode.withObjectProperty("extension").withObjectProperty("design");
            designNode.put("palette", paletteModel.getId());

            // The designer settings are removed and rebuilt, so only type, apiKey, timeoutSeconds
            // and the stencil-mapped properties are kept. A missing or non-object value is dropped
            // and nothing is put back.
            JsonNode designExternalAgentSettings = workNode.remove("externalAgentSettings");
            if (designExternalAgentSettings != null && designExternalAgentSettings.isObject()) {
                ObjectNode externalAgentSettings = workNode.putObject("externalAgentSettings");
                String aiVendor = designExternalAgentSettings.path("type").asText(null);
                externalAgentSettings.put("type", aiVendor);
                CommonJsonUtil.copyValue("apiKey", externalAgentSettings, designExternalAgentSettings);
                CommonJsonUtil.copyValue("timeoutSeconds", externalAgentSettings, designExternalAgentSettings);

                // The settings type selects the stencil. For an unknown vendor no stencil is
                // found, so no properties are mapped.
                Stencil stencil = paletteModel.getStencil(aiVendor);
                if (stencil != null) {
                    Map<String, Property> stencilProperties = paletteModel.getStencilProperties(stencil);

                    JsonNode propertiesNode = designExternalAgentSettings.path("properties");
                    for (Property stencilProperty : stencilProperties.values()) {
                        JsonNode propertyValueNode = propertiesNode.path(stencilProperty.getId());
                        // Absent or JSON-null property values are skipped rather than written.
                        if (propertyValueNode.isMissingNode() || propertyValueNode.isNull()) {
                            continue;
                        }

                        Map<String, String> pathMappings = stencilProperty.getPathMapping();
                        // A property with path mappings hands its value to the mapping helper.
                        // Otherwise the value goes to a single path, which defaults to
                        // properties.<id>; for example, an id of model gives properties.model.
                        if (pathMappings != null && !pathMappings.isEmpty()) {
                            CommonJsonUtil.addValueUsingPathMappings(propertyValueNode, pathMappings, externalAgentSettings);

                        } else {
                            String path = stencilProperty.getPath();
                            if (path == null) {
                                path = "properties." + stencilProperty.getId();
                            }
                            CommonJsonUtil.setValueAtPath(propertyValueNode, path, externalAgentSettings);
                        }
                    }
                }
            }
        }

        addModelTemplateAsExtension(workNode, modelContext);
        addWorkspaceInfoAsExtension(workNode, modelContext, context);
        addTagsAsExtension(workNode, modelContext.getTags());

        // The interceptor receives the fully built node, and a null return keeps the node as
        // built.
        if (configuration.getModelExportInterceptor() != null) {
            ObjectNode interceptedWorkModel = configuration.getModelExportInterceptor().interceptWorkModelExport(workNode, modelContext, context);
            if (interceptedWorkModel != null) {
                workNode = interceptedWorkModel;
            }
        }

        return jsonAsBytes(workNode);
    }

    @Override
    public void exportModelAssets(ModelContext modelContext, Context context) {
        // The key is wrapped into the asset name; for example, the key support gives
        // agent-support.agent.
        byte[] modelBytes = getModelBytes(modelContext, context);
        BaseModel model = modelContext.getModel();
        context.addAsset("agent-" + model.getKey() + ".agent", modelBytes);
    }

    /**
     * Resolves the palette through PaletteUtil and turns a null result into an error that names
     * the model type, key, workspace and tenant.
     */
    protected PaletteModel getPaletteModel(BaseModel model) {
        PaletteModel paletteModel = PaletteUtil.getPaletteModel(model, configuration);
        if (paletteModel != null) {
            return paletteModel;

        } else {
            throw new FlowableObjectNotFoundException("There is no palette definition for " + model.getModelType() + " model " + model.getKey() +
                    " in workspace " + model.getWorkspaceKey() + " in tenant " + model.getTenantId());
        }
    }
}
