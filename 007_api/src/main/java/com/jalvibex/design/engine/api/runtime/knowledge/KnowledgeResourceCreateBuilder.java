/*
 * Builds a new knowledge resource. The name, contentType and modelId setters return the builder so
 * they chain, and create ends the chain with the content stream.
 */
package com.jalvibex.design.engine.api.runtime.knowledge;

import com.jalvibex.design.engine.api.ModelResource;

import java.io.InputStream;

public interface KnowledgeResourceCreateBuilder {

    KnowledgeResourceCreateBuilder name(String name);

    KnowledgeResourceCreateBuilder contentType(String contentType);

    KnowledgeResourceCreateBuilder modelId(String modelId);

    ModelResource create(InputStream contentStream);

}
