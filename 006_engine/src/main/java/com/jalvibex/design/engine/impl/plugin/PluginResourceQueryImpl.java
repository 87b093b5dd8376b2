/*
 * Gathers plugin resource criteria through checked, chained setters and passes itself to the
 * plugin resource entity manager when the inherited list or count runs. That manager reads the
 * criteria back through the getters. Generated resources are left out unless includeGenerated is
 * called, and content is left out unless includeContent is called.
 */
package com.jalvibex.design.engine.impl.plugin;

import com.jalvibex.design.engine.api.plugin.PluginResource;
import com.jalvibex.design.engine.api.plugin.PluginResourceQuery;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class PluginResourceQueryImpl extends AbstractQuery<PluginResourceQuery, PluginResource> implements PluginResourceQuery {

    protected String searchText;
    protected String name;
    protected String pluginId;
    /**
     * Starts true, so the default query skips generated resources. Only includeGenerated clears
     * it, and nothing sets it back.
     */
    protected boolean excludeGenerated = true;
    protected boolean includeContent;


    /**
     * Only an executor constructor exists, so this query always runs in a command of its own.
     */
    public PluginResourceQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        return CommandContextUtil.getPluginResourceEntityManager(commandContext).findPluginResourcesCountByQueryCriteria(this);
    }

    @Override
    public List<PluginResource> executeList(CommandContext commandContext) {
        return CommandContextUtil.getPluginResourceEntityManager(commandContext).findPluginResourcesByQueryCriteria(this);
    }

    @Override
    public PluginResourceQuery searchText(String searchText) {
        // Unlike PluginQueryImpl.searchText, an empty string is rejected too, so the stored
        // pattern is never just "%%".
        if (StringUtils.isEmpty(searchText)) {
            throw new FlowableIllegalArgumentException("searchText is empty");
        }
        // Text containing % is used as the caller's own pattern; otherwise "theme" becomes
        // "%theme%".
        if (StringUtils.contains(searchText, '%')) {
            this.searchText = searchText;
        } else {
            this.searchText = '%' + searchText + '%';
        }
        return this;
    }

    @Override
    public PluginResourceQuery name(String name) {
        if (StringUtils.isEmpty(name)) {
            throw new FlowableIllegalArgumentException("name is empty");
        }
        this.name = name;
        return this;
    }

    @Override
    public PluginResourceQuery pluginId(String pluginId) {
        if (StringUtils.isEmpty(pluginId)) {
            throw new FlowableIllegalArgumentException("pluginId is empty");
        }
        this.pluginId = pluginId;
        return this;
    }

    @Override
    public PluginResourceQuery includeGenerated() {
        this.excludeGenerated = false;
        return this;
    }

    @Override
    public PluginResourceQuery includeContent() {
        this.includeContent = true;
        return this;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getName() {
        return name;
    }

    public String getPluginId() {
        return pluginId;
    }

    public boolean isExcludeGenerated() {
        return excludeGenerated;
    }

    public boolean isIncludeContent() {
        return includeContent;
    }

}
