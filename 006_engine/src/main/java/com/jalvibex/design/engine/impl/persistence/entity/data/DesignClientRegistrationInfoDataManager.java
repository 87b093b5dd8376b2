/*
 * Persistence contract for design client registration info records. Records can be listed for a
 * tenant, searched through a query object whose criteria serve both list and count reads, and
 * deleted per tenant.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfo;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfoQuery;
import com.jalvibex.design.engine.impl.persistence.entity.DesignClientRegistrationInfoEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface DesignClientRegistrationInfoDataManager extends DataManager<DesignClientRegistrationInfoEntity> {
    
    /**
     * A direct tenant lookup that needs no query object, returning API values rather than
     * entities.
     */
    List<DesignClientRegistrationInfo> findByTenantId(String tenantId);

    DesignClientRegistrationInfoQuery createDesignClientRegistrationInfoQuery();

    List<DesignClientRegistrationInfo> findDesignClientRegistrationInfoByQueryCriteria(DesignClientRegistrationInfoQuery query);

    long findDesignClientRegistrationInfoCountByQueryCriteria(DesignClientRegistrationInfoQuery query);

    void deleteByTenantId(String tenantId);

}
