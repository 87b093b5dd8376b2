/*
 * Builds a new document resource for a package model. The name, contentType and modelId setters
 * each return the builder so they chain, and create ends the chain by taking the content as an
 * InputStream and returning a ModelResource.
 */
package com.jalvibex.design.engine.api.runtime.document;

import com.jalvibex.design.engine.api.ModelResource;

import java.io.InputStream;

public interface PackageDocumentResourceCreateBuilder {

    PackageDocumentResourceCreateBuilder name(String name);

    PackageDocumentResourceCreateBuilder contentType(String contentType);

    PackageDocumentResourceCreateBuilder modelId(String modelId);

    ModelResource create(InputStream contentStream);

}
