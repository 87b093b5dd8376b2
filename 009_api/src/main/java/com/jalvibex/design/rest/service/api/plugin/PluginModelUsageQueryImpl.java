/*
 * Runs plugin model-usage queries through named SQL statements on the command context's database
 * session, passing itself as the parameter object so the statements read the filter getters. The
 * fluent filter setters reject null or empty values, and the default sort key is expanded into two
 * case-insensitive name columns.
 */
package com.jalvibex.design.rest.service.api.plugin;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.db.DbSqlSession;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class PluginModelUsageQueryImpl extends AbstractQuery<PluginModelUsageQuery, PluginModelUsageInfo> implements PluginModelUsageQuery {

    /**
     * Installed as defaultOrderBy by the constructor; its column name matches the default key that
     * addOrder expands.
     */
    protected static final OrderBy MODEL_USAGE_DEFAULT_ORDER_BY = new OrderBy("default", "asc", null);

    protected String pluginId;
    protected String workspaceId;
    protected String tenantId;

    public PluginModelUsageQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
        this.defaultOrderBy = MODEL_USAGE_DEFAULT_ORDER_BY;
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        // The count uses a single statement whatever filters are set, and the untyped result from
        // the session is cast to Long.
        return (Long) getDbSqlSession(commandContext).selectOne("selectPluginModelUsageCount", this);
    }

    @Override
    public List<PluginModelUsageInfo> executeList(CommandContext commandContext) {
        String statement = workspaceId == null ? "selectPluginModelUsageWithWorkspace" : "selectPluginModelUsageSimple";
        return getDbSqlSession(commandContext).selectList(statement, this);
    }

    /**
     * Each execute call fetches the session from the context it is given, so the query holds no
     * session of its own.
     */
    protected DbSqlSession getDbSqlSession(CommandContext commandContext) {
        return commandContext.getSession(DbSqlSession.class);
    }

    @Override
    public PluginModelUsageQuery pluginId(String pluginId) {

        // Because empty input is rejected, a filter field stays null only when its setter was
        // never called.
        if (StringUtils.isEmpty(pluginId)) {
            throw new FlowableIllegalArgumentException("pluginId is empty");
        }

        this.pluginId = pluginId;
        return this;
    }

    @Override
    public PluginModelUsageQuery workspaceId(String workspaceId) {

        if (StringUtils.isEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("workspaceId is empty");
        }

        this.workspaceId = workspaceId;
        return this;
    }

    @Override
    public PluginModelUsageQuery tenantId(String tenantId) {

        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId is empty");
        }

        this.tenantId = tenantId;
        return this;
    }

    /**
     * Both expanded columns take the same direction and null handling, e.g. default desc sorts
     * package names descending, then model names descending, ignoring case; other columns pass
     * through unchanged.
     */
    @Override
    public void addOrder(String column, String sortOrder, NullHandlingOnOrder nullHandlingOnOrder) {

        // The default sort orders by package name, then by model name
        if ("default".equals(column)) {
            super.addOrder("lower(RES.PACKAGE_NAME_)", sortOrder, nullHandlingOnOrder);
            super.addOrder("lower(RES.MODEL_NAME_)", sortOrder, nullHandlingOnOrder);

        } else {
            super.addOrder(column, sortOrder, nullHandlingOnOrder);
        }
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
