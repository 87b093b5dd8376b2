/*
 * Adds one stencil to the given palette for each custom component found for the tenant's projects.
 * Projects are queried by tenant id and mapped by id. Components are then loaded for all those
 * project ids in one call. Each component becomes a stencil through the inherited
 * createCustomComponentStencil, which gets its project, the palette model and the engine's
 * ObjectMapper. The palette model is changed in place.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.model.PaletteModel;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Adds a stencil for every custom component of the tenant's projects to the given palette model.
 */
public class EnhanceCustomComponentPaletteCmd extends BaseCustomComponentPaletteCmd implements Command<Void> {

    protected final PaletteModel paletteModel;
    protected final String tenantId;

    public EnhanceCustomComponentPaletteCmd(PaletteModel paletteModel, String tenantId) {
        this.paletteModel = paletteModel;
        this.tenantId = tenantId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Mapping the projects by id lets each component find its project with one map lookup in
        // the loop below.
        Map<String, CustomComponentProject> projects = CommandContextUtil.getCustomComponentProjectEntityManager(commandContext)
                .createCustomComponentProjectQuery().tenantId(tenantId).list().stream()
                .collect(Collectors.toMap(CustomComponentProject::getId, Function.identity()));
        // With no projects there are no ids, so the command returns early and never queries
        // components with an empty id list.
        if (projects.isEmpty()) {
            return null;
        }

        ObjectMapper objectMapper = CommandContextUtil.getDesignEngineConfiguration(commandContext).getObjectMapper();
        List<CustomComponentEntity> customComponents = CommandContextUtil.getCustomComponentEntityManager(commandContext)
                .findCustomComponentsByProjectIds(List.copyOf(projects.keySet()));
        for (CustomComponentEntity customComponent : customComponents) {
            // Each component is looked up by its project id in the map, which holds all the
            // projects whose ids were used for the query.
            paletteModel.addStencil(createCustomComponentStencil(projects.get(customComponent.getProjectId()), customComponent, paletteModel, objectMapper));
        }
        return null;
    }
}
