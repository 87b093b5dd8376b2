/*
 * Creates design token entities and deletes every token of a given user with one bulk statement.
 * The user id is passed to both the statement and a user cache matcher. This manager has no read
 * method of its own.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.DesignTokenEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignTokenEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignTokenDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.TokenMappingByUserMatcher;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisDesignTokenDataManager extends AbstractDesignDataManager<DesignTokenEntity> implements DesignTokenDataManager {

    /**
     * Used only by deleteTokensByUserId.
     */
    protected CachedEntityMatcher<DesignTokenEntity> tokenByUser = new TokenMappingByUserMatcher();

    public MybatisDesignTokenDataManager(DesignEngineConfiguration design) {
        super(design);
    }

    @Override
    public Class<? extends DesignTokenEntity> getManagedEntityClass() {
        return DesignTokenEntityImpl.class;
    }

    @Override
    public DesignTokenEntity create() {
        // Returns a new, unsaved entity.
        return new DesignTokenEntityImpl();
    }

    @Override
    public void deleteTokensByUserId(String userId) {
        // The user id is the only statement parameter and is passed to the matcher as well.
        bulkDelete("deleteDesignTokensByUserId", tokenByUser, userId);
    }
}
