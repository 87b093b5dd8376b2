/*
 * Forwards model resource lookups to the ModelResourceDataManager held in the inherited
 * dataManager field, which Flowable's base class also uses for insert, update, delete and
 * findById. Each method returns the data manager's result without change.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentResourceQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelResourceDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class ModelResourceEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, ModelResourceEntity, ModelResourceDataManager>
    implements ModelResourceEntityManager {

    public ModelResourceEntityManagerImpl(DesignEngineConfiguration engineConfiguration, ModelResourceDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    /**
     * The query type and the data manager methods carry package-document names, so this method and
     * the next only map the model-resource names onto
     * findPackageDocumentResourcesCountByQueryCriteria and
     * findPackageDocumentResourcesByQueryCriteria.
     */
    @Override
    public long findModelResourcesCountByQueryCriteria(PackageDocumentResourceQuery modelResourceQuery) {
        return dataManager.findPackageDocumentResourcesCountByQueryCriteria(modelResourceQuery);
    }

    @Override
    public List<ModelResource> findModelResourcesByQueryCriteria(PackageDocumentResourceQuery modelResourceQuery) {
        return dataManager.findPackageDocumentResourcesByQueryCriteria(modelResourceQuery);
    }

    @Override
    public List<ModelResourceEntity> findModelResourcesByModelIdAndType(String modelId, String type) {
        return dataManager.findModelResourcesByModelIdAndType(modelId, type);
    }

    /**
     * Returns a single entity, so the result when no row matches, or when several do, is decided
     * by the data manager.
     */
    @Override
    public ModelResourceEntity findModelResourceByModelIdAndName(String modelId, String name) {
        return dataManager.findModelResourceByModelIdAndName(modelId, name);
    }
}
