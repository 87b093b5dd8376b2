/*
 * Declares storage operations for ModelTagEntity on top of Flowable's DataManager. The query from
 * createModelTaqQuery feeds both the list method, which returns the API type ModelTag, and the
 * count method. Lookups by name and tenant, or by tenant alone, return entities directly, and
 * deleteByTenantId removes a tenant's tags.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelTagQuery;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface ModelTagDataManager extends DataManager<ModelTagEntity> {

    ModelTagQuery createModelTaqQuery();

    List<ModelTagEntity> findModelTagsByNameAndTenantId(String name, String tenantId);
    
    List<ModelTag> findModelTagsByQueryCriteria(ModelTagQuery modelTagQuery);
    
    long findModelTagCountByQueryCriteria(ModelTagQuery modelTagQuery);
    
    List<ModelTagEntity> findModelTagsByTenantIdWithRelationCount(String tenantId);

    void deleteByTenantId(String tenantId);

}
