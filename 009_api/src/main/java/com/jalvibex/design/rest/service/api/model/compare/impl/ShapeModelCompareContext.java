/*
 * Contract between a shape differ and its caller: it collects shape additions and removals by id,
 * and exposes the two compared models, the target base model, the workspace, the model type and
 * the palette key.
 */
package com.jalvibex.design.rest.service.api.model.compare.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.Workspace;

public interface ShapeModelCompareContext extends ModelCompareContext {

    void addAddition(String id);

    void addRemoval(String id);

    boolean isSourcePackageRevisionModel();

    JsonNode getSourceModel();

    JsonNode getTargetModel();

    BaseModel getTargetBaseModel();

    Workspace getWorkspace();

    ModelType getModelType();

    String getPaletteDefinitionKey();
}
