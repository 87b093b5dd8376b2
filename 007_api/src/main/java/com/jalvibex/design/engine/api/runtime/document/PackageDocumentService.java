/*
 * Create and update go through the builders this service hands out. Fetch and delete take both the
 * package model id and the resource id, and listing goes through a query bound to one package
 * model id.
 */
package com.jalvibex.design.engine.api.runtime.document;

import com.jalvibex.design.engine.api.ModelResource;

/**
 * Manages the document resources attached to a package model.
 */
public interface PackageDocumentService {

    PackageDocumentResourceCreateBuilder createDocumentResourceCreateBuilder();

    PackageDocumentResourceUpdateBuilder createDocumentResourceUpdateBuilder();

    ModelResource getDocumentResource(String packageModelId, String resourceId);

    void deleteDocumentResource(String packageModelId, String resourceId);

    PackageDocumentResourceQuery createDocumentResourceQuery(String packageModelId);

}
