/*
 * Read-only view of a design model: identity, audit times and users, version, palette link, editor
 * JSON, SVG, and tenant and workspace scope.
 */
package com.jalvibex.design.engine.api;

import java.util.Date;

public interface BaseModel {

    String getId();

    String getName();

    String getKey();

    String getDescription();

    Date getCreated();

    Date getLastUpdated();

    String getCreatedBy();

    String getLastUpdatedBy();

    int getVersion();

    String getPaletteDefinitionCategory();

    String getPaletteDefinitionKey();

    String getModelEditorJson();

    String getComment();

    /**
     * ModelType.matches treats a null result here as bpmn.
     */
    ModelType getModelType();

    String getModelSubType();

    String getModelSvg();

    String getTenantId();

    String getWorkspaceId();

    String getWorkspaceKey();
}
