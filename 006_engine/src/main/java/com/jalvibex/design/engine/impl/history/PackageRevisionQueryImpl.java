/*
 * Collects the filter criteria for package revisions and runs them through the package revision
 * entity manager. Setters reject null, store the value and return this. searchText is turned into
 * a SQL LIKE pattern when it is stored. executeCount and executeList hand the whole query to the
 * entity manager, which reads the criteria through the getters. Without an explicit ordering,
 * results come newest first, sorted by creation time descending.
 */
package com.jalvibex.design.engine.impl.history;

import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.history.PackageRevisionQuery;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.db.ListQueryParameterObject;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class PackageRevisionQueryImpl extends AbstractQuery<PackageRevisionQuery, PackageRevision> implements PackageRevisionQuery {

    /**
     * Newest revisions first unless the caller chooses another order.
     */
    protected static final ListQueryParameterObject.OrderBy DEFAULT_ORDER_BY = new ListQueryParameterObject.OrderBy("RES.CREATED_", "desc", null);

    protected String id;
    protected String packageModelId;
    protected String key;
    protected String searchText;
    protected String tenantId;
    protected String workspaceId;

    public PackageRevisionQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
        this.defaultOrderBy = DEFAULT_ORDER_BY;
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        return CommandContextUtil.getPackageRevisionEntityManager(commandContext).findPackageRevisionCountByQueryCriteria(this);
    }

    @Override
    public List<PackageRevision> executeList(CommandContext commandContext) {
        return CommandContextUtil.getPackageRevisionEntityManager(commandContext).findPackageRevisionsByQueryCriteria(this);
    }

    @Override
    public PackageRevisionQuery id(String id) {
        if (id == null) {
            throw new FlowableIllegalArgumentException("id is null");
        }
        this.id = id;
        return this;
    }

    @Override
    public PackageRevisionQuery packageModelId(String packageModelId) {
        if (packageModelId == null) {
            throw new FlowableIllegalArgumentException("packageModelId is null");
        }
        this.packageModelId = packageModelId;
        return this;
    }

    @Override
    public PackageRevisionQuery key(String key) {
        if (key == null) {
            throw new FlowableIllegalArgumentException("key is null");
        }
        this.key = key;
        return this;
    }

    @Override
    public PackageRevisionQuery searchText(String searchText) {
        if (searchText == null) {
            throw new FlowableIllegalArgumentException("searchText is null");
        }

        // keep caller-supplied LIKE wildcards, otherwise match anywhere
        if (StringUtils.contains(searchText, '%')) {
            // For example, "v2%" is stored unchanged and matches values that start with v2.
            this.searchText = searchText;
        } else {
            // For example, "beta" becomes "%beta%" and matches it anywhere. Literal '_' characters
            // are not escaped, so they still act as single-character wildcards.
            this.searchText = '%' + searchText + '%';
        }

        return this;
    }

    @Override
    public PackageRevisionQuery tenantId(String tenantId) {
        if (tenantId == null) {
            throw new FlowableIllegalArgumentException("tenantId is null");
        }
        this.tenantId = tenantId;
        return this;
    }

    @Override
    public PackageRevisionQuery workspaceId(String workspaceId) {
        if (workspaceId == null) {
            throw new FlowableIllegalArgumentException("workspaceId is null");
        }
        this.workspaceId = workspaceId;
        return this;
    }

    @Override
    public PackageRevisionQuery orderByCreated() {
        // Sets the sort column through AbstractQuery.orderBy; a later asc() or desc() gives the
        // direction.
        return orderBy(PackageRevisionQueryProperty.CREATED);
    }

    @Override
    public PackageRevisionQuery orderByKey() {
        return orderBy(PackageRevisionQueryProperty.KEY);
    }

    public String getId() {
        return id;
    }

    public String getPackageModelId() {
        return packageModelId;
    }

    public String getKey() {
        return key;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

}
