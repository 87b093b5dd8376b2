/*
 * Creates palette-type models from a palette definition and files each one in a private workspace
 * per tenant, looked up by a fixed key and created on first use. createModel fills the model's
 * metadata from the request and definition, then copies the definition's palette JSON, stamps the
 * request's key, name and description into it, and stores it as the model content; it runs in one
 * transaction with the workspace lookup.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelBuilder;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDefinition;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PaletteModelResourceServiceImpl implements PaletteModelResourceService {

    protected static final String PALETTE_WORKSPACE_KEY = "__FLOWABLE_DEFAULT_PALETTES";
    protected static final String PALETTE_WORKSPACE_NAME = "Flowable default palettes";

    protected final ModelService modelService;
    protected final DesignManagementService managementService;
    protected final PaletteRepositoryService paletteRepositoryService;

    public PaletteModelResourceServiceImpl(ModelService modelService,
            DesignManagementService managementService, PaletteRepositoryService paletteRepositoryService) {

        this.modelService = modelService;
        this.managementService = managementService;
        this.paletteRepositoryService = paletteRepositoryService;
    }

    @Override
    @Transactional
    public Model createModel(PaletteDefinition paletteDefinition, PaletteModelCreateRequest request, String tenantId) {
        // The workspace is resolved first because its id is needed for the builder's workspaceId.
        Workspace workspace = getOrCreatePalettesWorkspace(tenantId);

        ModelBuilder modelBuilder = modelService.createModelBuilder()
                .key(request.getKey())
                .type(ModelType.palette)
                .name(request.getName())
                .description(request.getDescription())
                .paletteDefinitionKey(paletteDefinition.getKey())
                .paletteDefinitionCategory(paletteDefinition.getScopeType())
                .workspaceId(workspace.getId())
                .internalModel();

        ObjectNode paletteJson = (ObjectNode) paletteRepositoryService.getPaletteModelJsonNode(paletteDefinition.getId());
        // The edits below touch only this copy, not the node the repository service returned.
        paletteJson = paletteJson.deepCopy();
        paletteJson.put("Palette-Id", request.getKey());
        paletteJson.put("title", request.getName());
        // A null or empty description leaves whatever description the definition's JSON already
        // holds.
        if (StringUtils.isNotEmpty(request.getDescription())) {
            paletteJson.put("description", request.getDescription());
        }

        modelBuilder.content(paletteJson.toString());

        return modelBuilder.create();
    }

    /**
     * Queries by the fixed key within the tenant and returns the match; only when none exists does
     * it save a new private workspace under that key and name, so later calls for the same tenant
     * reuse it.
     */
    protected Workspace getOrCreatePalettesWorkspace(String tenantId) {
        Workspace palettesWorkspace = managementService.createWorkspaceQuery()
                .key(PALETTE_WORKSPACE_KEY)
                .tenantId(tenantId)
                .singleResult();

        if (palettesWorkspace == null) {
            palettesWorkspace = managementService.createWorkspaceBuilder(tenantId, PALETTE_WORKSPACE_KEY)
                    .name(PALETTE_WORKSPACE_NAME)
                    .privateSpace().save();
        }

        return palettesWorkspace;
    }
}
