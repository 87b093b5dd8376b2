/*
 * Create and update are done through the two builders this service returns. Fetching or deleting
 * one resource needs both the model id and the resource id.
 */
package com.jalvibex.design.engine.api.runtime.knowledge;

import com.jalvibex.design.engine.api.ModelResource;

/**
 * Manages the resources attached to a knowledge model.
 */
public interface KnowledgeModelService {

    KnowledgeResourceCreateBuilder createKnowledgeResourceCreateBuilder();

    KnowledgeResourceUpdateBuilder createKnowledgeResourceUpdateBuilder();

    ModelResource getKnowledgeModelResource(String modelId, String resourceId);

    void deleteKnowledgeModelResource(String modelId, String resourceId);

}
