/*
 * The name, contentType, modelId and resourceId setters each return this builder so calls chain.
 * The update call comes last, taking the content as an InputStream and returning the
 * ModelResource.
 */
package com.jalvibex.design.engine.api.runtime.knowledge;

import com.jalvibex.design.engine.api.ModelResource;

import java.io.InputStream;

/**
 * Replaces the content of the resource named by resourceId.
 */
public interface KnowledgeResourceUpdateBuilder {

    KnowledgeResourceUpdateBuilder name(String name);

    KnowledgeResourceUpdateBuilder contentType(String contentType);

    KnowledgeResourceUpdateBuilder modelId(String modelId);

    KnowledgeResourceUpdateBuilder resourceId(String resourceId);

    ModelResource update(InputStream contentStream);

}
