package com.jalvibex.design.engine.api.runtime.document;

import com.jalvibex.design.engine.api.ModelResource;

import org.flowable.common.engine.api.query.Query;

/**
 * Query over the document resources of one package model. The resource bytes are only loaded
 * with includeBytes.
 */
public interface PackageDocumentResourceQuery extends Query<PackageDocumentResourceQuery, ModelResource> {

    PackageDocumentResourceQuery searchText(String searchText);

    PackageDocumentResourceQuery name(String resourceName);

    PackageDocumentResourceQuery includeBytes();

}
