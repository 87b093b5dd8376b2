/*
 * Gives users the Flowable base manager's generic operations and forwards query creation, listing
 * and counting to the data manager. Nothing is filtered, cached or checked in this class.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.DesignUserQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignUserDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

/**
 * Delegates to DesignUserDataManager.
 */
public class DesignUserEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, DesignUserEntity, DesignUserDataManager>
        implements DesignUserEntityManager {

    public DesignUserEntityManagerImpl(DesignEngineConfiguration engineConfiguration, DesignUserDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public DesignUserQuery createUserQuery() {
        return dataManager.createUserQuery();
    }

    @Override
    public List<DesignUser> findUsersByQueryCriteria(DesignUserQuery query) {
        return dataManager.findUsersByQueryCriteria(query);
    }

    @Override
    public long findUserCountByQueryCriteria(DesignUserQuery query) {
        return dataManager.findUserCountByQueryCriteria(query);
    }
}
