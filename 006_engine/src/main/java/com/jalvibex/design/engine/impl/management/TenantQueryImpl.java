/*
 * Collects tenant filter criteria and runs them through the tenant entity manager, which receives
 * this query object itself as the criteria. Count and list are run by the AbstractQuery base class
 * with a command context. Each filter setter rejects missing input immediately, and search text is
 * turned into a SQL LIKE pattern.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.api.management.Tenant;
import com.jalvibex.design.engine.api.management.TenantQuery;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.CacheAwareQuery;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class TenantQueryImpl extends AbstractQuery<TenantQuery, Tenant> implements TenantQuery, CacheAwareQuery<TenantEntity> {

    protected String id;
    protected Collection<String> ids;
    protected String name;
    protected String searchText;

    public TenantQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    /**
     * Both execute methods pass this object as the criteria, so the count and the list use the
     * same filters.
     */
    public long executeCount(CommandContext commandContext) {
        return CommandContextUtil.getTenantEntityManager(commandContext).findTenantCountByQueryCriteria(this);
    }

    public List<Tenant> executeList(CommandContext commandContext) {
        return CommandContextUtil.getTenantEntityManager(commandContext).findTenantsByQueryCriteria(this);
    }

    public TenantQuery id(String id) {
        if (id == null) {
            throw new FlowableIllegalArgumentException("id is null");
        }
        this.id = id;
        return this;
    }

    public TenantQuery ids(Collection<String> ids) {
        // An empty collection is rejected along with null, so an ids filter always holds at least
        // one id.
        if (ids == null || ids.isEmpty()) {
            throw new FlowableIllegalArgumentException("ids is empty");
        }

        this.ids = ids;
        return this;
    }

    public TenantQuery name(String name) {
        if (name == null) {
            throw new FlowableIllegalArgumentException("name is null");
        }
        this.name = name;
        return this;
    }

    public TenantQuery searchText(String searchText) {
        // Both null and empty text are rejected here.
        if (StringUtils.isEmpty(searchText)) {
            throw new FlowableIllegalArgumentException("searchText is null");
        }

        // If the text already contains the SQL wildcard, it cannot be prepended with another one
        // This means that the user can provide their own wildcard
        if (StringUtils.contains(searchText, '%')) {
            this.searchText = searchText;
        } else {
            // Example: "acme" becomes "%acme%" for a contains match, while "acme%" is kept as
            // given and matches only a prefix.
            this.searchText = '%' + searchText + '%';
        }

        return this;
    }

    public TenantQuery orderByName() {
        // Sorts on the lower-cased name expression from TenantQueryProperty, so the ordering
        // ignores case.
        return orderBy(TenantQueryProperty.NAME);
    }

    public String getId() {
        return id;
    }

    public Collection<String> getIds() {
        return ids;
    }

    public String getName() {
        return name;
    }

    public String getSearchText() {
        return searchText;
    }
}
