/*
 * Declares user queries on top of the generic manager: creating a query, then running it for a
 * list or for a count.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.DesignUserQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * Users of the engine's own identity store.
 */
public interface DesignUserEntityManager extends EntityManager<DesignUserEntity> {

    DesignUserQuery createUserQuery();

    List<DesignUser> findUsersByQueryCriteria(DesignUserQuery query);

    long findUserCountByQueryCriteria(DesignUserQuery query);
}
