/*
 * Contract for comparing two JSON trees within a comparison context of type T.
 */
package com.jalvibex.design.rest.service.api.model.compare.impl;

import com.fasterxml.jackson.databind.JsonNode;

public interface ScopedModelDiffer<T extends ModelCompareContext> {

    void produceDiff(JsonNode leftContent, JsonNode rightContent, T context);

}
