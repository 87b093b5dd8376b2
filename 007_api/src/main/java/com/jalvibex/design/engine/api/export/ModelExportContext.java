/*
 * Gives an export step the model being exported, its JSON node, whether it is a template, and its
 * workspace key, app key, app name and tags.
 */
package com.jalvibex.design.engine.api.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.BaseModel;

import java.util.Collection;

public interface ModelExportContext {

    BaseModel getModel();
    
    boolean isModelTemplate();

    JsonNode getModelJsonNode();

    String getWorkspaceKey();

    String getAppKey();

    String getAppName();
    
    Collection<String> getTags();
    
}
