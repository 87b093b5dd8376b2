/*
 * Builds the JSON array of palette items for the custom components available to a model's tenant.
 * execute loads the model and its palette, lists the tenant's custom component projects, and
 * fetches the components of all those projects in one lookup. Each component becomes a stencil
 * through the inherited builder, which this class extends with a hidden state property. The
 * stencils go into a throwaway palette model, which is converted to JSON only so that its item
 * array can be returned.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectQuery;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetCustomComponentPaletteCmd extends BaseCustomComponentPaletteCmd implements Command<ArrayNode> {
    
    /**
     * Id of the model whose palette and tenant drive the lookup; it is checked for emptiness only
     * when execute runs.
     */
    protected String modelId;
    
    public GetCustomComponentPaletteCmd(String modelId) {
        this.modelId = modelId;
    }
    
    @Override
    public ArrayNode execute(CommandContext commandContext) {
        // A null or empty id fails before any lookup is made.
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is required");
        }

        ModelEntity model = CommandContextUtil.getModelEntityManager(commandContext).findById(modelId);
        if (model == null) {
            throw new FlowableObjectNotFoundException("No model found for id " + modelId, Model.class);
        }
        
        // The model's own palette is passed to each stencil builder as context; it is not returned
        // here.
        PaletteModel paletteModel = PaletteUtil.getPaletteModel(model, commandContext);
        
        // Projects are filtered by the model's tenant, so components of other tenants are not
        // picked up.
        CustomComponentProjectQuery projectQuery = CommandContextUtil.getCustomComponentProjectEntityManager(commandContext).createCustomComponentProjectQuery().tenantId(model.getTenantId());
        
        // Holds only the custom component stencils, kept apart from the model's palette so the
        // JSON conversion yields just these items.
        PaletteModel temporaryPaletteModel = new PaletteModel();
        
        ObjectMapper objectMapper = CommandContextUtil.getDesignEngineConfiguration(commandContext).getObjectMapper();
        
        List<CustomComponentProject> projects = projectQuery.list();
        List<String> projectIds = new ArrayList<>();
        // Maps each project id to its project so every component can be paired with its project
        // without a query per component.
        Map<String, CustomComponentProject> projectMap = new HashMap<>();
        for (CustomComponentProject project : projects) {
            projectIds.add(project.getId());
            projectMap.put(project.getId(), project);
        }
        
        // With no projects the component lookup is skipped and the temporary palette stays empty,
        // which yields an empty array below.
        if (!projectIds.isEmpty()) {
            CustomComponentEntityManager customComponentEntityManager = CommandContextUtil.getCustomComponentEntityManager(commandContext);
            List<CustomComponentEntity> customComponents = customComponentEntityManager.findCustomComponentsByProjectIds(projectIds);
            for (CustomComponentEntity customComponent : customComponents) {
                CustomComponentProject customComponentProject = projectMap.get(customComponent.getProjectId());
                Stencil customPaletteStencil = createCustomComponentStencil(customComponentProject, customComponent, paletteModel, objectMapper);
                temporaryPaletteModel.addStencil(customPaletteStencil);
            }
        }
        
        ObjectNode paletteModelJson = CommandContextUtil.getDesignEngineConfiguration(commandContext).getPaletteDeployer()
            .getPaletteJsonConverter().convertToJson(temporaryPaletteModel, objectMapper);
        // Jackson's path returns a missing node rather than null when the key is absent, so the
        // instanceof check covers both an absent and a non-array value.
        JsonNode stencilsNode = paletteModelJson.path("paletteItems");
        if (stencilsNode instanceof ArrayNode) {
            return (ArrayNode) stencilsNode;
        }
        
        // Fallback so the caller gets an empty array instead of null.
        return objectMapper.createArrayNode();
    }
    
    @Override
    protected Stencil createCustomComponentStencil(CustomComponentProject customComponentProject, CustomComponent customComponent, 
        PaletteModel paletteModel, ObjectMapper objectMapper) {
        Stencil customPaletteStencil = super.createCustomComponentStencil(customComponentProject, customComponent, paletteModel, objectMapper);
        
        // Adds the component's state to the stencil as a text property marked not visible, with
        // index 999, so the state travels along in the palette JSON.
        Property customComponentStateProperty = new Property();
        customComponentStateProperty.setId("custom-component-state");
        customComponentStateProperty.setType("SimpleText");
        customComponentStateProperty.setCategory("commonDetails");
        customComponentStateProperty.setEditCategory("details");
        customComponentStateProperty.setValue(customComponent.getState());
        customComponentStateProperty.setIndex(999);
        customComponentStateProperty.setVisible(false);
        
        customPaletteStencil.addProperty(customComponentStateProperty);
        
        return customPaletteStencil;
    }
}
