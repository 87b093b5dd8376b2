/*
 * Fulfils the client registration entity manager by forwarding each call unchanged to the data
 * manager kept by AbstractEngineEntityManager. That base class also provides the generic insert,
 * update, delete and find operations. No filtering, caching or checks are added here.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfo;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfoQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignClientRegistrationInfoDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

/**
 * Delegates to DesignClientRegistrationInfoDataManager.
 */
public class DesignClientRegistrationInfoEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, DesignClientRegistrationInfoEntity, DesignClientRegistrationInfoDataManager>
        implements DesignClientRegistrationInfoEntityManager {

    public DesignClientRegistrationInfoEntityManagerImpl(DesignEngineConfiguration engineConfiguration, DesignClientRegistrationInfoDataManager dataManager) {
        // The base class keeps the configuration and the data manager, and the latter is the
        // inherited dataManager field used by every method below.
        super(engineConfiguration, dataManager);
    }

    @Override
    public DesignClientRegistrationInfoQuery createDesignClientRegistrationInfoQuery() {
        // A query built here is the type that the two find methods below accept.
        return dataManager.createDesignClientRegistrationInfoQuery();
    }

    @Override
    public List<DesignClientRegistrationInfo> findDesignClientRegistrationInfoByQueryCriteria(DesignClientRegistrationInfoQuery query) {
        return dataManager.findDesignClientRegistrationInfoByQueryCriteria(query);
    }

    @Override
    public long findDesignClientRegistrationInfoCountByQueryCriteria(DesignClientRegistrationInfoQuery query) {
        return dataManager.findDesignClientRegistrationInfoCountByQueryCriteria(query);
    }

    @Override
    public void deleteByTenantId(String tenantId) {
        dataManager.deleteByTenantId(tenantId);
    }
}
