/*
 * Creates, queries and bulk-deletes design access-token entities through named SQL statements on
 * the current database session. A query object made by createTokenQuery is later passed back to
 * the two criteria methods, one returning the matching rows and the other their count. Each delete
 * pairs its statement name with a cache matcher and a single string key, either a user id or a
 * tenant id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignAccessToken;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenQuery;
import com.jalvibex.design.engine.impl.idm.DesignAccessTokenQueryImpl;
import com.jalvibex.design.engine.impl.persistence.entity.DesignAccessTokenEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignAccessTokenEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignAccessTokenDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.AccessTokenMappingByTenantMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.AccessTokenMappingByUserMatcher;

import java.util.List;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisDesignAccessTokenDataManager extends AbstractDesignDataManager<DesignAccessTokenEntity> implements DesignAccessTokenDataManager {

    /**
     * One matcher per bulk delete, built once with the manager and reused on every call; the user
     * matcher goes with the user-id statement and the tenant matcher with the tenant-id one.
     */
    protected CachedEntityMatcher<DesignAccessTokenEntity> tokenByUser = new AccessTokenMappingByUserMatcher();
    protected CachedEntityMatcher<DesignAccessTokenEntity> tokenByTenant = new AccessTokenMappingByTenantMatcher();

    public MybatisDesignAccessTokenDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends DesignAccessTokenEntity> getManagedEntityClass() {
        // Used as the row type for the criteria search below.
        return DesignAccessTokenEntityImpl.class;
    }

    @Override
    public DesignAccessTokenEntity create() {
        // Returns a new, unsaved instance; nothing is written to the database here.
        return new DesignAccessTokenEntityImpl();
    }

    @Override
    public DesignAccessTokenQuery createTokenQuery() {
        // The query is only handed the engine's command executor here and is not run against the
        // session.
        return new DesignAccessTokenQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public List<DesignAccessToken> findTokensByQueryCriteria(DesignAccessTokenQuery token) {
        // Only a DesignAccessTokenQueryImpl is accepted, because of the cast, so the query should
        // come from createTokenQuery; rows are mapped to the managed entity class.
        return getDbSqlSession().selectList("selectDesignAccessTokensByQueryCriteria", (DesignAccessTokenQueryImpl) token, getManagedEntityClass());
    }

    @Override
    public long findTokenCountByQueryCriteria(DesignAccessTokenQuery token) {
        // The count statement yields a single boxed Long, which is unboxed into the primitive
        // return value.
        return (Long) getDbSqlSession().selectOne("selectDesignAccessTokenCountByQueryCriteria", token);
    }

    @Override
    public void deleteTokensByUserId(String userId) {
        // The user id is passed to both the delete statement and the user matcher.
        bulkDelete("deleteDesignAccessTokensByUserId", tokenByUser, userId);
    }

    @Override
    public void deleteTokensByTenantId(String tenantId) {
        bulkDelete("deleteDesignAccessTokensByTenantId", tokenByTenant, tenantId);
    }
}
