/*
 * Wraps a list of EntityInfoResponse entries; the list stays null until setEntities is called.
 */
package com.jalvibex.design.rest.service.api.model.generator;

import java.util.List;

public class EntityListResponse {

    protected List<EntityInfoResponse> entities;

    public List<EntityInfoResponse> getEntities() {
        return entities;
    }

    public void setEntities(List<EntityInfoResponse> entities) {
        this.entities = entities;
    }
}
