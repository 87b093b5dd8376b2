/*
 * Differ that ignores both JSON trees and the context, recording no differences.
 */
package com.jalvibex.design.rest.service.api.model.compare.impl;

import com.fasterxml.jackson.databind.JsonNode;

public class NoOpModelDiffer implements ScopedModelDiffer<ModelCompareContext> {

    @Override
    public void produceDiff(JsonNode leftContent, JsonNode rightContent, ModelCompareContext context) {
        // no-op
    }
}
