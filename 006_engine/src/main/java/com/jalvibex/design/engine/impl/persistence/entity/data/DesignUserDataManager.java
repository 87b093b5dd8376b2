/*
 * Declares how user queries are created and then run, either as a list of results or as a count,
 * on top of the generic DataManager operations.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.DesignUserQuery;
import com.jalvibex.design.engine.impl.persistence.entity.DesignUserEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface DesignUserDataManager extends DataManager<DesignUserEntity> {
    
    /**
     * Returns the query object that is later handed to the two methods below.
     */
    DesignUserQuery createUserQuery();
    
    List<DesignUser> findUsersByQueryCriteria(DesignUserQuery query);

    long findUserCountByQueryCriteria(DesignUserQuery query);
    
}
