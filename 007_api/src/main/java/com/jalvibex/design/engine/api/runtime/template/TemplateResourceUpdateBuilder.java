/*
 * The name, contentType, modelId and resourceId setters each return this builder so calls can
 * chain. The update call comes last, taking the content as an InputStream and giving back a
 * ModelResource.
 */
package com.jalvibex.design.engine.api.runtime.template;

import com.jalvibex.design.engine.api.ModelResource;

import java.io.InputStream;

/**
 * Replaces the content of the resource named by resourceId.
 */
public interface TemplateResourceUpdateBuilder {

    TemplateResourceUpdateBuilder name(String name);

    TemplateResourceUpdateBuilder contentType(String contentType);

    TemplateResourceUpdateBuilder modelId(String modelId);

    TemplateResourceUpdateBuilder resourceId(String resourceId);

    ModelResource update(InputStream contentStream);

}
