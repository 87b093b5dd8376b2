/*
 * Declares model resource lookups: counting and listing through a PackageDocumentResourceQuery,
 * every resource of one model with a given type, and one resource of a model by name, on top of
 * Flowable's generic entity operations.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentResourceQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface ModelResourceEntityManager extends EntityManager<ModelResourceEntity> {

    long findModelResourcesCountByQueryCriteria(PackageDocumentResourceQuery modelResourceQuery);

    List<ModelResource> findModelResourcesByQueryCriteria(PackageDocumentResourceQuery modelResourceQuery);

    List<ModelResourceEntity> findModelResourcesByModelIdAndType(String modelId, String type);

    ModelResourceEntity findModelResourceByModelIdAndName(String modelId, String name);
}
