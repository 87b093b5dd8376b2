/*
 * Declares session-scoped palette lookups for design models, either by model or by palette key,
 * type and workspace, plus the JSON form of a model's palette.
 */
package com.jalvibex.design.engine.impl.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.palette.model.PaletteModel;

import org.flowable.common.engine.impl.interceptor.Session;

public interface PaletteSession extends Session {

    PaletteModel getPaletteModel(BaseModel model);

    PaletteModel getPaletteModel(String paletteKey, ModelType modelType, Workspace workspace);

    JsonNode getPaletteModelJsonNode(BaseModel model);

}
