/*
 * The name, contentType, modelId and resourceId setters each return the builder so they chain. The
 * update call ends the chain, taking the new content as an InputStream and returning the resulting
 * ModelResource.
 */
package com.jalvibex.design.engine.api.runtime.document;

import com.jalvibex.design.engine.api.ModelResource;

import java.io.InputStream;

/**
 * Replaces the content of the document resource named by resourceId.
 */
public interface PackageDocumentResourceUpdateBuilder {

    PackageDocumentResourceUpdateBuilder name(String name);

    PackageDocumentResourceUpdateBuilder contentType(String contentType);

    PackageDocumentResourceUpdateBuilder modelId(String modelId);

    PackageDocumentResourceUpdateBuilder resourceId(String resourceId);

    ModelResource update(InputStream contentStream);

}
