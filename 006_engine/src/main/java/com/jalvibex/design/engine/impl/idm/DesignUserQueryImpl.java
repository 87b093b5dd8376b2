/*
 * Holds filter criteria for searching design users and runs count and list queries against the
 * user entity manager. Callers set an id, a tenant id and a search text through fluent setters
 * that reject null; the inherited query machinery later calls executeCount or executeList inside a
 * command context. Both pass this query object itself to the entity manager as the criteria.
 */
package com.jalvibex.design.engine.impl.idm;

import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.DesignUserQuery;
import com.jalvibex.design.engine.impl.persistence.entity.DesignUserEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.CacheAwareQuery;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class DesignUserQueryImpl extends AbstractQuery<DesignUserQuery, DesignUser> implements DesignUserQuery, CacheAwareQuery<DesignUserEntity> {

    /**
     * Each criterion stays null when its setter was never called, and the getters below return
     * that null.
     */
    protected String id;
    protected String tenantId;
    protected String searchText;

    public DesignUserQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    /**
     * The query object itself is passed as the criteria, so both counting and listing see the same
     * id, tenant and search text.
     */
    public long executeCount(CommandContext commandContext) {
        return CommandContextUtil.getUserEntityManager(commandContext).findUserCountByQueryCriteria(this);
    }

    public List<DesignUser> executeList(CommandContext commandContext) {
        return CommandContextUtil.getUserEntityManager(commandContext).findUsersByQueryCriteria(this);
    }

    @Override
    public DesignUserQuery id(String username) {
        if (username == null) {
            throw new FlowableIllegalArgumentException("id is null");
        }
        this.id = username;
        return this;
    }

    @Override
    public DesignUserQuery tenantId(String tenantId) {
        if (tenantId == null) {
            throw new FlowableIllegalArgumentException("tenantId is null");
        }
        this.tenantId = tenantId;
        return this;
    }

    /**
     * Text without a percent sign is wrapped for a contains match, so "ann" is stored as "%ann%";
     * text that already has one, such as "ann%", is kept as given for the caller's own pattern.
     */
    public DesignUserQuery searchText(String searchText) {
        if (searchText == null) {
            throw new FlowableIllegalArgumentException("searchText is null");
        }
        if (StringUtils.contains(searchText, '%')) {
            this.searchText = searchText;
        } else {
            this.searchText = '%' + searchText + '%';
        }
        return this;
    }

    public String getId() {
        return id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getSearchText() {
        return searchText;
    }

}
