/*
 * Answers identity queries for the design engine through the command executor it gets from the
 * configuration. User queries are built on DesignUserQueryImpl, while group queries and group
 * lookups for a user return nothing. The nested NoDesignGroupQuery keeps the fluent query
 * contract, so callers can chain filters and orderings and then count or list as they would
 * against a real group source.
 */
package com.jalvibex.design.engine.impl.idm;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.DesignGroupQuery;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignUserQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;
import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

/**
 * Users come from the design database, which holds no groups: users belong to no group and a group
 * query finds none. The LDAP and Microsoft Graph query services replace this one for groups.
 */
public class DesignIdentityQueryServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements DesignIdentityQueryService {

    public DesignIdentityQueryServiceImpl(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public DesignUserQuery createUserQuery() {
        return new DesignUserQueryImpl(commandExecutor);
    }

    @Override
    public DesignGroupQuery createGroupQuery() {
        return new NoDesignGroupQuery(commandExecutor);
    }

    @Override
    public Collection<String> findGroupsForUser(String userEmail) {
        // Any email, null included, gets the same empty list; that list is immutable, so callers
        // must not add to it.
        return Collections.emptyList();
    }

    /**
     * Accepts every criterion and finds no group.
     */
    protected static class NoDesignGroupQuery extends AbstractQuery<DesignGroupQuery, DesignGroup> implements DesignGroupQuery {

        protected NoDesignGroupQuery(CommandExecutor commandExecutor) {
            super(commandExecutor);
        }

        /**
         * Arguments are dropped without a null check, so, unlike the access token query, no
         * criterion here throws on null.
         */
        @Override public DesignGroupQuery id(String id) { return this; }
        @Override public DesignGroupQuery ids(List<String> ids) { return this; }
        @Override public DesignGroupQuery name(String name) { return this; }
        @Override public DesignGroupQuery key(String key) { return this; }
        @Override public DesignGroupQuery tenatId(String tenantId) { return this; }
        @Override public DesignGroupQuery member(String userId) { return this; }
        @Override public DesignGroupQuery searchText(String searchText) { return this; }
        /**
         * Orderings still go through AbstractQuery's orderBy and return this query for chaining,
         * although there is nothing to sort.
         */
        @Override public DesignGroupQuery orderByKey() { return orderBy(DesignGroupQueryProperty.KEY); }
        @Override public DesignGroupQuery orderById() { return orderBy(DesignGroupQueryProperty.ID); }
        @Override public DesignGroupQuery orderByName() { return orderBy(DesignGroupQueryProperty.NAME); }

        @Override
        public long executeCount(CommandContext commandContext) {
            // Zero for every criterion, which matches the empty list from executeList, so count
            // and list always agree.
            return 0;
        }

        @Override
        public List<DesignGroup> executeList(CommandContext commandContext) {
            return Collections.emptyList();
        }
    }
}
