/*
 * Looks up model resource entities by model id together with either a type or a name, and runs
 * listing and counting queries over package document resources. The id-and-type finder and the
 * id-and-name finder each build a parameter map that goes to the named MyBatis statement and to a
 * matcher. That lets the inherited helpers check cached entities against the same parameters. The
 * query-criteria methods send the query object straight to their select statements.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentResourceQuery;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelResourceDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelResourceByModelIdAndNameMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelResourceByModelIdAndTypeMatcher;
import com.jalvibex.design.engine.impl.runtime.document.PackageDocumentResourceQueryImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisModelResourceDataManager extends AbstractDesignDataManager<ModelResourceEntity> implements ModelResourceDataManager {

    /**
     * Matcher for the list lookup by model id and type; the name matcher is a
     * SingleCachedEntityMatcher because that lookup returns one entity rather than a list.
     */
    protected CachedEntityMatcher<ModelResourceEntity> modelIdAndTypeMatcher = new ModelResourceByModelIdAndTypeMatcher();
    protected SingleCachedEntityMatcher<ModelResourceEntity> modelIdAndNameMatcher = new ModelResourceByModelIdAndNameMatcher();

    public MybatisModelResourceDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }
    
    @Override
    public Class<? extends ModelResourceEntity> getManagedEntityClass() {
        return ModelResourceEntityImpl.class;
    }
    
    @Override
    public ModelResourceEntityImpl create() {
        return new ModelResourceEntityImpl();
    }
    
    @Override
    public List<ModelResourceEntity> findModelResourcesByModelIdAndType(String modelId, String type) {
        // The same map is passed to the statement and to the matcher, so both see the modelId and
        // type entries.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("modelId", modelId);
        parameters.put("type", type);
        return getList("selectModelResourceByModelIdAndType", parameters, modelIdAndTypeMatcher);
    }
    
    @Override
    public ModelResourceEntity findModelResourceByModelIdAndName(String modelId, String name) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("modelId", modelId);
        parameters.put("name", name);
        // The true flag asks getEntity to check cached resources as well as the database, so a
        // resource added in this session can be found.
        return getEntity("selectModelResourceByModelIdAndName", parameters, modelIdAndNameMatcher, true);
    }
    
    @Override
    public long findPackageDocumentResourcesCountByQueryCriteria(PackageDocumentResourceQuery query) {
        // Counts resources with the same query object used for listing, so both calls apply the
        // same criteria.
        return (Long) getDbSqlSession().selectOne("selectPackageDocumentResourcesCountByQueryCriteria", query);
    }
    
    @Override
    public List<ModelResource> findPackageDocumentResourcesByQueryCriteria(PackageDocumentResourceQuery query) {
        // Because of the cast, only PackageDocumentResourceQueryImpl is accepted; rows are mapped
        // to ModelResourceEntityImpl.
        return getDbSqlSession().selectList("selectPackageDocumentResourcesByQueryCriteria", (PackageDocumentResourceQueryImpl) query, getManagedEntityClass());
    }

}
