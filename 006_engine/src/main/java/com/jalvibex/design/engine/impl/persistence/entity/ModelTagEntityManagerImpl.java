/*
 * Implements tag persistence by forwarding each call to the ModelTagDataManager held in the
 * inherited dataManager field, which Flowable's base class also uses for insert, update, delete
 * and findById. Query objects come from createModelTagQuery and are passed back to the list and
 * count methods.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelTagQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelTagDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class ModelTagEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, ModelTagEntity, ModelTagDataManager>
    implements ModelTagEntityManager {

    public ModelTagEntityManagerImpl(DesignEngineConfiguration engineConfiguration, ModelTagDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    /**
     * Gets the new query object from the data manager's createModelTaqQuery.
     */
    @Override
    public ModelTagQuery createModelTagQuery() {
        return dataManager.createModelTaqQuery();
    }

    /**
     * Returns a list rather than one entity, so callers must handle zero tags or several tags
     * sharing one name within a tenant.
     */
    @Override
    public List<ModelTagEntity> findModelTagsByNameAndTenantId(String name, String tenantId) {
        return dataManager.findModelTagsByNameAndTenantId(name, tenantId);
    }

    @Override
    public List<ModelTag> findModelTagsByQueryCriteria(ModelTagQuery query) {
        return dataManager.findModelTagsByQueryCriteria(query);
    }

    @Override
    public long findModelTagCountByQueryCriteria(ModelTagQuery query) {
        return dataManager.findModelTagCountByQueryCriteria(query);
    }

    /**
     * Relation counts on the returned entities are filled in by the data manager's query, not by
     * this class.
     */
    @Override
    public List<ModelTagEntity> findModelTagsByTenantIdWithRelationCount(String tenantId) {
        return dataManager.findModelTagsByTenantIdWithRelationCount(tenantId);
    }

    @Override
    public void deleteByTenantId(String tenantId) {
        dataManager.deleteByTenantId(tenantId);
    }
}
