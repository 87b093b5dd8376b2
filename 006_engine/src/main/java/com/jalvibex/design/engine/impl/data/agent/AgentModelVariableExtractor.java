/*
 * Builds variable information for agent models from the "externalAgentSettings" object of the
 * model JSON. This only happens when that object names a vendor "type" and a palette model can be
 * found for the model. In that case the object goes to a palette-based extraction context, and the
 * inherited extraction logic runs on it. The nested context resolves the stencil named by the same
 * "type" field and supplies that stencil's properties. It rejects shape removal, because agent
 * settings are not shapes. Otherwise the result holds only the model key, type and name.
 */
package com.jalvibex.design.engine.impl.data.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.data.ScopedVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.BasePaletteVariableExtractorContext;
import com.jalvibex.design.engine.impl.data.palette.PaletteBasedModelVariableExtractor;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.service.CommonServiceImpl;

public class AgentModelVariableExtractor extends CommonServiceImpl<DesignEngineConfiguration> implements ScopedVariableExtractor {

    /**
     * Created once per extractor instance and passed to every context built in extractVariables,
     * so all agent models handled by this extractor share it.
     */
    protected final PaletteBasedModelVariableExtractor.DesignExpressionFactory expressionFactory = new PaletteBasedModelVariableExtractor.DesignExpressionFactory();

    public AgentModelVariableExtractor(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public boolean canExtractVariables(Model model) {
        return ModelType.agent.matches(model);
    }

    @Override
    public ModelVariableInfo extractVariables(Model model) {

        ModelVariableInfo variableInfo = new ModelVariableInfo(model.getKey(), model.getModelType(), model.getName());

        JsonNode modelNode = model.getModelJsonNode();
        if (modelNode == null) {
            return variableInfo;
        }

        // path() returns a missing node rather than null, so a model without agent settings
        // reaches the vendor check with a null vendor instead of failing.
        JsonNode externalAgentSettings = modelNode.path("externalAgentSettings");
        // asText(null) gives null when "type" is absent, so the isNotEmpty check rejects both a
        // missing and an empty vendor.
        String aiVendor = externalAgentSettings.path("type").asText(null);
        if (StringUtils.isNotEmpty(aiVendor)) {
            // The palette lookup runs only once a vendor is known; a null palette leaves the info
            // with no variables.
            PaletteModel paletteModel = PaletteUtil.getPaletteModel(model, configuration);
            if (paletteModel != null) {
                AgentPaletteVariableExtractorContext context = new AgentPaletteVariableExtractorContext(model, variableInfo, paletteModel, configuration, expressionFactory);
                context.extractVariables(externalAgentSettings);
            }
        }
        
        return variableInfo;
    }

    public static class AgentPaletteVariableExtractorContext extends BasePaletteVariableExtractorContext {

        public AgentPaletteVariableExtractorContext(Model model, ModelVariableInfo variableInfo, PaletteModel paletteModel, DesignEngineConfiguration configuration, PaletteBasedModelVariableExtractor.DesignExpressionFactory expressionFactory) {
            super(model, variableInfo, paletteModel, configuration, expressionFactory);
        }

        @Override
        public Map<String, Property> getShapeStencilProperties(JsonNode shape) {
            // The vendor type used as the stencil id is the one already checked non-empty in
            // extractVariables; an unknown id yields an empty property map rather than null.
            String aiVendor = shape.path("type").asText(null);
            Stencil stencil = paletteModel.getStencil(aiVendor);
            if (stencil != null) {
                return paletteModel.getStencilProperties(stencil);
            }

            return Collections.emptyMap();
        }

        @Override
        public void removeShapesFromProcessing(Collection<JsonNode> shapes) {
            // Agent settings are read as a single node, so asking to drop shapes always fails with
            // an exception.
            throw new UnsupportedOperationException("Agent model does not process shapes");
        }
    }
}
