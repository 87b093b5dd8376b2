/*
 * Flowable-style query over generation parts. Each filter returns the query for chaining, and the
 * inherited Query methods such as list, singleResult or count run it.
 */
package com.jalvibex.design.engine.api.generation;

import org.flowable.common.engine.api.query.Query;

public interface ModelGenerationPartQuery extends Query<ModelGenerationPartQuery, ModelGenerationPart> {

    ModelGenerationPartQuery id(String id);

    ModelGenerationPartQuery modelGenerationId(String modelGenerationId);

    ModelGenerationPartQuery key(String key);

    ModelGenerationPartQuery name(String name);

    ModelGenerationPartQuery userPrompt(String userPrompt);

    ModelGenerationPartQuery systemPrompt(String systemPrompt);

    ModelGenerationPartQuery status(String status);

    ModelGenerationPartQuery type(String type);

    ModelGenerationPartQuery referenceScopeKey(String referenceScopeKey);

    ModelGenerationPartQuery referenceScopeType(String referenceScopeType);

    ModelGenerationPartQuery partReference(String partReference);

    /**
     * Filters on tenant even though ModelGenerationPart exposes no tenant getter.
     */
    ModelGenerationPartQuery tenantId(String tenantId);

    /**
     * Picks the sort field; follow it with the inherited asc or desc.
     */
    ModelGenerationPartQuery orderByCreated();

}
