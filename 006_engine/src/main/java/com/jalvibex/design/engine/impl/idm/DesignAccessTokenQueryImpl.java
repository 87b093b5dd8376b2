/*
 * Collects filters and orderings for access tokens and hands the query object itself to the access
 * token entity manager, which counts or lists the matching tokens inside a command context. Every
 * filter that takes a value rejects null through requireValue, so a filter that has been set is
 * never null. Orderings use the columns from DesignAccessTokenQueryProperty.
 */
package com.jalvibex.design.engine.impl.idm;

import com.jalvibex.design.engine.api.idm.DesignAccessToken;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenQuery;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

/**
 * Access token query. Search text matches name or description.
 */
public class DesignAccessTokenQueryImpl extends AbstractQuery<DesignAccessTokenQuery, DesignAccessToken> implements DesignAccessTokenQuery {

    /**
     * These fields are the criteria that the entity manager's find methods read from the query
     * passed to them.
     */
    protected String id;
    protected String userId;
    protected String tenantId;
    protected String name;
    protected String searchText;
    protected Date createdBefore;
    protected Date createdAfter;
    /**
     * A flag rather than a value, so once it is set it cannot be cleared through this query's
     * methods.
     */
    protected boolean withoutExpiration;
    protected Date expiresBefore;
    protected Date expiresAfter;

    public DesignAccessTokenQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        // Both execute methods fetch the entity manager from the command context on each call
        // instead of keeping it in the query.
        return CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getAccessTokenEntityManager()
                .findTokenCountByQueryCriteria(this);
    }

    @Override
    public List<DesignAccessToken> executeList(CommandContext commandContext) {
        return CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getAccessTokenEntityManager()
                .findTokensByQueryCriteria(this);
    }

    @Override
    public DesignAccessTokenQuery id(String id) {
        this.id = requireValue(id, "id");
        return this;
    }

    @Override
    public DesignAccessTokenQuery userId(String userId) {
        this.userId = requireValue(userId, "userId");
        return this;
    }

    @Override
    public DesignAccessTokenQuery tenantId(String tenantId) {
        this.tenantId = requireValue(tenantId, "tenantId");
        return this;
    }

    @Override
    public DesignAccessTokenQuery name(String name) {
        this.name = requireValue(name, "name");
        return this;
    }

    @Override
    public DesignAccessTokenQuery searchText(String searchText) {
        requireValue(searchText, "searchText");
        // Like the other queries: text with '%' is the caller's own pattern, else a contains-match.
        this.searchText = StringUtils.contains(searchText, '%') ? searchText : "%" + searchText + "%";
        return this;
    }

    @Override
    public DesignAccessTokenQuery createdBefore(Date date) {
        // All four date filters report the argument as "date", so the error message does not say
        // which filter received null.
        this.createdBefore = requireValue(date, "date");
        return this;
    }

    @Override
    public DesignAccessTokenQuery createdAfter(Date date) {
        this.createdAfter = requireValue(date, "date");
        return this;
    }

    @Override
    public DesignAccessTokenQuery withoutExpiration() {
        this.withoutExpiration = true;
        return this;
    }

    @Override
    public DesignAccessTokenQuery expiresBefore(Date date) {
        this.expiresBefore = requireValue(date, "date");
        return this;
    }

    @Override
    public DesignAccessTokenQuery expiresAfter(Date date) {
        this.expiresAfter = requireValue(date, "date");
        return this;
    }

    @Override
    public DesignAccessTokenQuery orderByCreationTime() {
        return orderBy(DesignAccessTokenQueryProperty.CREATION_TIME);
    }

    @Override
    public DesignAccessTokenQuery orderByExpirationTime() {
        return orderBy(DesignAccessTokenQueryProperty.EXPIRATION_TIME);
    }

    @Override
    public DesignAccessTokenQuery orderByName() {
        return orderBy(DesignAccessTokenQueryProperty.NAME);
    }

    /**
     * Generic, so it can check and return a String or a Date in one expression. For example,
     * id(null) throws "id is null" and leaves the field unchanged.
     */
    protected <T> T requireValue(T value, String name) {
        if (value == null) {
            throw new FlowableIllegalArgumentException(name + " is null");
        }
        return value;
    }
}
