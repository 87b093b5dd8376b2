/*
 * Collects plugin filter criteria through chained setters and hands itself to the plugin entity
 * manager when the inherited list or count runs. The entity manager then reads the criteria back
 * through the getters at the bottom. Each setter checks its argument before storing it and returns
 * this, so criteria can be added in any order. Two pairs of criteria exclude each other, and the
 * second call of such a pair throws. Ordering by version is widened into three column orderings in
 * addOrder.
 */
package com.jalvibex.design.engine.impl.plugin;

import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.api.plugin.PluginQuery;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.flowable.common.engine.api.query.Query;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class PluginQueryImpl extends AbstractQuery<PluginQuery, Plugin> implements PluginQuery {

    protected String id;
    protected String key;
    protected String version;
    /**
     * Kept exactly as given, with no wildcards added, unlike searchText.
     */
    protected String versionLike;
    /**
     * Holds the search pattern with its wildcards already applied by searchText.
     */
    protected String searchText;
    /**
     * At most one of these two flags can be true, because each of the two setters rejects the
     * other.
     */
    protected boolean onlyGlobalPlugins;
    protected boolean onlyTenantPlugins;
    protected String visibleToTenantId;
    protected boolean latest;
    /**
     * Each of the linked and available scope pairs is set as a whole. At most one pair is ever
     * set, because linkedToScope and availableForScope reject each other.
     */
    protected String linkedScopeId;
    protected String linkedScopeType;
    protected String availableForScopeId;
    protected String availableForScopeType;

    /**
     * Used by callers outside a command: the inherited list and count run a new command through
     * this executor.
     */
    public PluginQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    /**
     * Used inside a running command, as PluginSessionImpl does, so the query runs in that
     * command's context.
     */
    public PluginQueryImpl(CommandContext commandContext) {
        super(commandContext);
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        // Passes the whole query object, and the entity manager reads the criteria from the
        // getters below.
        return CommandContextUtil.getPluginEntityManager(commandContext).findPluginsCountByQueryCriteria(this);
    }

    @Override
    public List<Plugin> executeList(CommandContext commandContext) {
        return CommandContextUtil.getPluginEntityManager(commandContext).findPluginsByQueryCriteria(this);
    }

    @Override
    public PluginQuery id(String id) {
        // Both null and "" are rejected, so once set the id is never null or empty. A second call
        // replaces the first value.
        if (StringUtils.isEmpty(id)) {
            throw new FlowableIllegalArgumentException("id is empty");
        }
        this.id = id;
        return this;
    }

    @Override
    public PluginQuery key(String key) {
        if (StringUtils.isEmpty(key)) {
            throw new FlowableIllegalArgumentException("key is empty");
        }
        this.key = key;
        return this;
    }

    @Override
    public PluginQuery version(String version) {
        if (StringUtils.isEmpty(version)) {
            throw new FlowableIllegalArgumentException("version is empty");
        }
        this.version = version;
        return this;
    }

    @Override
    public PluginQuery versionLike(String versionLike) {
        if (StringUtils.isEmpty(versionLike)) {
            throw new FlowableIllegalArgumentException("versionLike is empty");
        }
        this.versionLike = versionLike;
        return this;
    }

    @Override
    public PluginQuery searchText(String searchText) {
        // Only null is rejected here. An empty string passes and is stored as "%%".
        if (searchText == null) {
            throw new FlowableIllegalArgumentException("searchText is null");
        }
        // Text that already holds % is taken as the caller's own pattern and kept as is. Other
        // text is wrapped to match anywhere, so "form" becomes "%form%" while "form%" stays
        // "form%".
        if (StringUtils.contains(searchText, '%')) {
            this.searchText = searchText;
        } else {
            this.searchText = '%' + searchText + '%';
        }
        return this;
    }

    @Override
    public PluginQuery onlyGlobalPlugins() {
        // The flags are checked in call order: onlyTenantPlugins() followed by onlyGlobalPlugins()
        // fails here, and the reverse order fails in onlyTenantPlugins(). Calling the same method
        // twice is allowed.
        if (onlyTenantPlugins) {
            throw new FlowableIllegalArgumentException("Cannot combine onlyGlobalPlugins() with onlyTenantPlugins()");
        }
        this.onlyGlobalPlugins = true;
        return this;
    }

    @Override
    public PluginQuery onlyTenantPlugins() {
        if (onlyGlobalPlugins) {
            throw new FlowableIllegalArgumentException("Cannot combine onlyTenantPlugins() with onlyGlobalPlugins()");
        }
        this.onlyTenantPlugins = true;
        return this;
    }

    @Override
    public PluginQuery visibleToTenantId(String tenantId) {
        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId is empty");
        }
        this.visibleToTenantId = tenantId;
        return this;
    }

    @Override
    public PluginQuery latest() {
        // Takes no argument, and once called it cannot be unset on this query.
        this.latest = true;
        return this;
    }

    @Override
    public PluginQuery linkedToScope(String scopeId, String scopeType) {
        if (StringUtils.isEmpty(scopeId)) {
            throw new FlowableIllegalArgumentException("scopeId is empty");
        }
        if (StringUtils.isEmpty(scopeType)) {
            throw new FlowableIllegalArgumentException("scopeType is empty");
        }
        // Only the scope id is checked to detect the other pair. This is enough because
        // availableForScope rejects empty values and then sets id and type together. Calling
        // linkedToScope again overwrites the earlier pair.
        if (this.availableForScopeId != null) {
            throw new FlowableIllegalStateException("Cannot combine linkedToScope(String, String) with availableForScope(String, String)");
        }
        this.linkedScopeId = scopeId;
        this.linkedScopeType = scopeType;
        return this;
    }

    @Override
    public PluginQuery availableForScope(String scopeId, String scopeType) {
        if (StringUtils.isEmpty(scopeId)) {
            throw new FlowableIllegalArgumentException("scopeId is empty");
        }
        if (StringUtils.isEmpty(scopeType)) {
            throw new FlowableIllegalArgumentException("scopeType is empty");
        }
        // Mirrors the check in linkedToScope. This failure is a state error, unlike the argument
        // errors just above it.
        if (this.linkedScopeId != null) {
            throw new FlowableIllegalStateException("Cannot combine availableForScope(String, String) with linkedToScope(String, String)");
        }
        this.availableForScopeId = scopeId;
        this.availableForScopeType = scopeType;
        return this;
    }

    @Override
    public PluginQuery orderByVersion() {
        // PluginQueryProperty.VERSION carries the name "version", which addOrder expands into real
        // columns.
        return orderBy(PluginQueryProperty.VERSION);
    }

    @Override
    public PluginQuery orderByKey() {
        return orderBy(PluginQueryProperty.KEY);
    }

    /**
     * The version is stored in separate major, minor and patch columns, so ordering by version orders by each of those columns in turn.
     */
    @Override
    public void addOrder(String column, String sortOrder, Query.NullHandlingOnOrder nullHandlingOnOrder) {
        // Example: ordering by version descending adds major, then minor, then patch, all
        // descending. Minor then decides only between equal majors, and patch only between equal
        // major and minor.
        if ("version".equals(column)) {
            super.addOrder("RES.MAJOR_VERSION_", sortOrder, nullHandlingOnOrder);
            super.addOrder("RES.MINOR_VERSION_", sortOrder, nullHandlingOnOrder);
            super.addOrder("RES.PATCH_VERSION_", sortOrder, nullHandlingOnOrder);
        } else {
            // Every other property, such as lower(RES.KEY_) from orderByKey, is passed through
            // unchanged.
            super.addOrder(column, sortOrder, nullHandlingOnOrder);
        }
    }

    // getters

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getVersionLike() {
        return versionLike;
    }

    public String getVersion() {
        return version;
    }

    public String getSearchText() {
        return searchText;
    }

    public boolean isOnlyGlobalPlugins() {
        return onlyGlobalPlugins;
    }

    public boolean isOnlyTenantPlugins() {
        return onlyTenantPlugins;
    }

    public String getVisibleToTenantId() {
        return visibleToTenantId;
    }

    public boolean isLatest() {
        return latest;
    }

    public String getLinkedScopeId() {
        return linkedScopeId;
    }

    public String getLinkedScopeType() {
        return linkedScopeType;
    }

    public String getAvailableForScopeId() {
        return availableForScopeId;
    }

    public String getAvailableForScopeType() {
        return availableForScopeType;
    }
}
