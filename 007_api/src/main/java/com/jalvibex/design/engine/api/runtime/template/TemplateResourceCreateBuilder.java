/*
 * Builds a new template resource. The name, contentType and modelId setters return the builder for
 * chaining, and create ends the chain with the content stream.
 */
package com.jalvibex.design.engine.api.runtime.template;

import com.jalvibex.design.engine.api.ModelResource;

import java.io.InputStream;

public interface TemplateResourceCreateBuilder {

    TemplateResourceCreateBuilder name(String name);

    TemplateResourceCreateBuilder contentType(String contentType);

    TemplateResourceCreateBuilder modelId(String modelId);

    ModelResource create(InputStream contentStream);

}
