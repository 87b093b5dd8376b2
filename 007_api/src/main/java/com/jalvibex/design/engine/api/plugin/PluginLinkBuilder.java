package com.jalvibex.design.engine.api.plugin;

/**
 * Controls how a plugin is linked to a certain scope (i.e. an app).
 * <p>
 * {@link #useFixVersion()} controls whether a plugin should be fixed to a particular version, or to always pick the latest version of that plugin.
 */
public interface PluginLinkBuilder {

    PluginLinkBuilder pluginKey(String pluginKey);
    
    /**
     * Without this call, the link follows the latest version of the plugin key.
     */
    PluginLinkBuilder useFixVersion();
    
    PluginLinkBuilder pluginId(String pluginId);
    
    void link();
}
