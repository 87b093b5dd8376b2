/*
 * Stores and looks up package revision entities through named MyBatis statements, building on a
 * design-engine data manager base that supplies the SQL session, the entity cache, getEntity and
 * bulkDelete. The matcher fields let the single lookup and the two bulk deletes also take in
 * revisions already in the session cache, using the same criteria as the statements. Export bytes
 * are loaded on request. A revision that is already cached has them filled in by a separate
 * select, while an uncached one is read together with them in a single query.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.history.PackageRevisionQuery;
import com.jalvibex.design.engine.impl.history.PackageRevisionQueryImpl;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.PackageRevisionDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PackageRevisionByPackageModelIdAndKeyMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PackageRevisionByPackageModelIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PackageRevisionByWorkspaceIdMatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MyBatisPackageRevisionDataManagerImpl extends AbstractDesignDataManager<PackageRevisionEntity> implements PackageRevisionDataManager {
    
    /**
     * The first two matchers pick cached revisions by workspace id or by package model id for the
     * matching bulk deletes. The third finds one cached revision by model id and revision key.
     */
    protected CachedEntityMatcher<PackageRevisionEntity> packageRevisionByWorkspaceId = new PackageRevisionByWorkspaceIdMatcher();
    protected CachedEntityMatcher<PackageRevisionEntity> packageRevisionByPackageModelId = new PackageRevisionByPackageModelIdMatcher();
    protected SingleCachedEntityMatcher<PackageRevisionEntity> packageRevisionByPackageModelIdAndKey = new PackageRevisionByPackageModelIdAndKeyMatcher();

    public MyBatisPackageRevisionDataManagerImpl(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends PackageRevisionEntity> getManagedEntityClass() {
        return PackageRevisionEntityImpl.class;
    }

    @Override
    public PackageRevisionEntity create() {
        return new PackageRevisionEntityImpl();
    }

    @Override
    public PackageRevisionQuery createPackageRevisionQuery() {
        return new PackageRevisionQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public List<PackageRevision> findPackageRevisionsByQueryCriteria(PackageRevisionQuery query) {
        // The query must be the PackageRevisionQueryImpl built by createPackageRevisionQuery,
        // because it is cast before being handed to the statement.
        return getDbSqlSession().selectList("selectPackageRevisionsByQueryCriteria", (PackageRevisionQueryImpl) query, getManagedEntityClass());
    }

    @Override
    public long findPackageRevisionCountByQueryCriteria(PackageRevisionQuery query) {
        // The count statement's single result is cast to Long and unboxed to the primitive return
        // value.
        return (Long) getDbSqlSession().selectOne("selectPackageRevisionCountByQueryCriteria", query);
    }

    @Override
    public PackageRevisionEntity findPackageRevisionByPackageModelIdAndRevisionKey(String packageModelId, String revisionKey) {
        // Both arguments go into one map under packageModelId and revisionKey. That same map is
        // handed to getEntity along with the single-entity matcher.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("packageModelId", packageModelId);
        parameters.put("revisionKey", revisionKey);
        return getEntity("selectPackageRevisionByPackageModelIdAndRevisionKey", parameters, packageRevisionByPackageModelIdAndKey, true);
    }

    @Override
    public void deletePackageRevisionsByWorkspaceId(String workspaceId) {
        bulkDelete("deletePackageRevisionsByWorkspaceId", packageRevisionByWorkspaceId, workspaceId);
    }

    @Override
    public void deletePackageRevisionsByPackageModelId(String packageModelId) {
        bulkDelete("deletePackageRevisionsByPackageModelId", packageRevisionByPackageModelId, packageModelId);
    }

    @Override
    public PackageRevisionEntity findByIdWithExportBytes(String packageRevisionId) {
        // The session cache is checked by id before any select. A revision already loaded in this
        // session is therefore returned as that same instance.
        PackageRevisionEntity revision = getEntityCache().findInCache(getManagedEntityClass(), packageRevisionId);
        if (revision != null) {
            // A cached revision can lack its export bytes. Only then are the bytes read on their
            // own and set on the cached instance, so a second call in the same session finds them
            // present and skips the select.
            if (revision.getExportBytes() == null) {
                byte[] revisionExportBytes = (byte[]) getDbSqlSession().selectOne("selectPackageRevisionExportBytes", packageRevisionId);
                revision.setExportBytes(revisionExportBytes);
            }
            
        } else {
            // When the revision is not cached, one statement reads it together with its export
            // bytes. If no row has this id, selectOne yields null and null is returned.
            revision = (PackageRevisionEntity) getDbSqlSession().selectOne("selectPackageRevisionWithExportBytes", packageRevisionId);
        }
        
        return revision;
    }
}
