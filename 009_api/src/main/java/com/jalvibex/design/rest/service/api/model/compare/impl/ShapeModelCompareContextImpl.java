/*
 * Mutable context for one shape comparison. The add methods forward to a single ModelCompareResult
 * that the caller reads through getCompareResult once the differ finishes. The two boolean flags
 * are switched on through fluent methods, and the target base model can be attached after
 * construction.
 */
package com.jalvibex.design.rest.service.api.model.compare.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.Workspace;

public class ShapeModelCompareContextImpl implements ShapeModelCompareContext {

    /**
     * Created per context and filled in place, so a fresh context is needed for each comparison;
     * getCompareResult returns this same live object.
     */
    protected final ModelCompareResult compareResult = new ModelCompareResult();
    protected boolean includeValuesInDiff;
    protected boolean sourcePackageRevisionModel;
    protected final JsonNode sourceModel;
    protected final JsonNode targetModel;
    protected final ModelType modelType;
    protected final Workspace workspace;
    /**
     * Not final and not set by the constructor; it stays null until setTargetBaseModel is called.
     */
    protected BaseModel targetBaseModel;

    public ShapeModelCompareContextImpl(Workspace workspace, ModelType modelType, JsonNode sourceModel, JsonNode targetModel) {
        this.sourceModel = sourceModel;
        this.targetModel = targetModel;
        this.workspace = workspace;
        this.modelType = modelType;
    }

    @Override
    public void addAddition(String id) {
        compareResult.addAddition(id);
    }

    @Override
    public void addRemoval(String id) {
        compareResult.addRemoval(id);
    }

    @Override
    public void addPropertyChange(String shapeId, String propertyId, PropertyChangeInfo propertyChange) {
        compareResult.addPropertyChange(shapeId, propertyId, propertyChange);
    }

    public ModelCompareResult getCompareResult() {
        return compareResult;
    }

    /**
     * Returns this so the flags can be chained after construction. Neither flag can be switched
     * back to false.
     */
    public ShapeModelCompareContextImpl includeValuesInDiff() {
        this.includeValuesInDiff = true;
        return this;
    }

    public ShapeModelCompareContextImpl markSourceModelAsPackageRevision() {
        this.sourcePackageRevisionModel = true;
        return this;
    }

    @Override
    public JsonNode getSourceModel() {
        return sourceModel;
    }

    @Override
    public JsonNode getTargetModel() {
        return targetModel;
    }

    public void setTargetBaseModel(BaseModel targetBaseModel) {
        this.targetBaseModel = targetBaseModel;
    }

    @Override
    public BaseModel getTargetBaseModel() {
        return targetBaseModel;
    }

    @Override
    public Workspace getWorkspace() {
        return workspace;
    }

    @Override
    public ModelType getModelType() {
        return modelType;
    }

    @Override
    public String getPaletteDefinitionKey() {
        // Falls back to null when no target base model has been set, instead of failing.
        return this.targetBaseModel != null ? this.targetBaseModel.getPaletteDefinitionKey() : null;
    }

    @Override
    public boolean isIncludeValuesInDiff() {
        return this.includeValuesInDiff;
    }

    @Override
    public boolean isSourcePackageRevisionModel() {
        return sourcePackageRevisionModel;
    }

}
