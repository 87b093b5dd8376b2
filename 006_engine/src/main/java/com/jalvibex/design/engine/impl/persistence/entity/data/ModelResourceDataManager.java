/*
 * Declares storage operations for ModelResourceEntity on top of Flowable's DataManager. Package
 * document resources are read through a PackageDocumentResourceQuery, which is passed to a count
 * method and to a list method returning the API type ModelResource. Lookups by model id return
 * entities instead: a list filtered by resource type, or one entity by resource name.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentResourceQuery;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface ModelResourceDataManager extends DataManager<ModelResourceEntity> {

    long findPackageDocumentResourcesCountByQueryCriteria(PackageDocumentResourceQuery packageDocumentResourceQuery);

    List<ModelResource> findPackageDocumentResourcesByQueryCriteria(PackageDocumentResourceQuery packageDocumentResourceQuery);

    List<ModelResourceEntity> findModelResourcesByModelIdAndType(String modelId, String resourceType);

    ModelResourceEntity findModelResourceByModelIdAndName(String modelId, String resourceName);

}
