/*
 * Caches, per workspace id, the plugins linked to that workspace for the life of one command
 * context. It queries the store only on the first request for each id.
 */
package com.jalvibex.design.engine.impl.plugin;

import com.jalvibex.design.engine.api.plugin.Plugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.interceptor.CommandContext;

public class PluginSessionImpl implements PluginSession {


    protected final CommandContext commandContext;
    protected final Map<String, Collection<Plugin>> pluginsByWorkspace = new HashMap<>();


    public PluginSessionImpl(CommandContext commandContext) {
        this.commandContext = commandContext;
    }

    @Override
    public Collection<Plugin> getPluginsForWorkspace(String workspaceId) {
        // Later calls for the same id return the first result, even if plugins change during the
        // command. A null or empty id reaches linkedToScope, which throws, so nothing is cached
        // for it.
        return pluginsByWorkspace.computeIfAbsent(workspaceId, this::fetchPluginsByWorkspace);
    }

    protected Collection<Plugin> fetchPluginsByWorkspace(String workspaceId) {
        // Built on the command context, so the query runs inside the current command instead of
        // starting a new one.
        return new PluginQueryImpl(commandContext)
                .linkedToScope(workspaceId, "workspace")
                .list();
    }

    /**
     * Nothing needs writing back, because the session only reads.
     */
    @Override
    public void flush() {
        // No operation
    }

    @Override
    public void close() {
        // No operation
    }
}
