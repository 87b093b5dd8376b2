/*
 * Creates design user entities and runs user searches described by a query object. createUserQuery
 * builds the query with the engine's command executor. That query is later passed back to
 * findUsersByQueryCriteria for the rows or findUserCountByQueryCriteria for the number of matches,
 * each using its own named statement. No cache matchers are kept here.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.DesignUserQuery;
import com.jalvibex.design.engine.impl.idm.DesignUserQueryImpl;
import com.jalvibex.design.engine.impl.persistence.entity.DesignUserEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignUserEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignUserDataManager;

import java.util.List;

public class MybatisDesignUserDataManager extends AbstractDesignDataManager<DesignUserEntity> implements DesignUserDataManager {

    public MybatisDesignUserDataManager(DesignEngineConfiguration design) {
        super(design);
    }

    @Override
    public Class<? extends DesignUserEntity> getManagedEntityClass() {
        return DesignUserEntityImpl.class;
    }

    @Override
    public DesignUserEntity create() {
        // Returns a new, unsaved instance.
        return new DesignUserEntityImpl();
    }

    @Override
    public DesignUserQuery createUserQuery() {
        // The query is created here but not run.
        return new DesignUserQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public List<DesignUser> findUsersByQueryCriteria(DesignUserQuery query) {
        // The cast limits this method to DesignUserQueryImpl, which is what createUserQuery
        // builds; results are typed with the managed entity class.
        return getDbSqlSession().selectList("selectDesignUsersByQueryCriteria", (DesignUserQueryImpl) query, getManagedEntityClass());
    }

    @Override
    public long findUserCountByQueryCriteria(DesignUserQuery query) {
        // The query is passed uncast, and the one Long the count statement returns is unboxed into
        // the result.
        return (Long) getDbSqlSession().selectOne("selectDesignUserCountByQueryCriteria", query);
    }
}
