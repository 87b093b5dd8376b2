/*
 * Finds and deletes users' stars on models, keyed either by user id alone or by user id together
 * with model id. Both two-key operations build the same userId/modelId map and pair it with one
 * matcher, so a lookup and a delete treat cached entities alike. Deletes go through the inherited
 * bulkDelete with the matcher for their key.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.ModelStarEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelStarEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelStarDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelStarByUserIdAndModelIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModerStarByUserIdMatcher;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisModelStarDataManager extends AbstractDesignDataManager<ModelStarEntity> implements ModelStarDataManager {
	
	/**
	 * Matcher for deleting stars by user id; the combined matcher serves both the single lookup
	 * and the two-key delete.
	 */
	protected CachedEntityMatcher<ModelStarEntity> modelStarByUserIdMatcher = new ModerStarByUserIdMatcher();
	protected ModelStarByUserIdAndModelIdMatcher modelStarByUserIdAndModelIdMatcher = new ModelStarByUserIdAndModelIdMatcher();
	
	public MybatisModelStarDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }
    
    @Override
    public Class<? extends ModelStarEntity> getManagedEntityClass() {
        return ModelStarEntityImpl.class;
    }
    
    @Override
    public ModelStarEntity create() {
        return new ModelStarEntityImpl();
    }
    
    @Override
    public ModelStarEntity findByUserIdModelId(String userId, String modelId) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("userId", userId);
        parameters.put("modelId", modelId);
        // The true flag makes getEntity check cached stars as well, so a star created earlier in
        // the same session is found.
        return getEntity("selectModelStarByUserIdAndModelId", parameters, 
                                            modelStarByUserIdAndModelIdMatcher, true);
    }
    
    @Override
    public void deleteByUserIdAndModel(String userId, String modelId) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("userId", userId);
        parameters.put("modelId", modelId);
        // The map carries the same keys as in findByUserIdModelId, so the shared matcher is given
        // the same parameters for the delete as for the lookup.
        bulkDelete("deleteModelStarByUserIdAndModelId", modelStarByUserIdAndModelIdMatcher, parameters);
    }
    
    @Override
    public void deleteByUserId(String userId) {
        // Removes the user's stars with one statement, and the user-id matcher covers the matching
        // cached stars.
        bulkDelete("deleteModelStarByUserId", modelStarByUserIdMatcher, userId);
    }

}
