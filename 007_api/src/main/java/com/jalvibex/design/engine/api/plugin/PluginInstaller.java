package com.jalvibex.design.engine.api.plugin;

import java.util.zip.ZipInputStream;

/**
 * A fluent builder for installing plugins.
 */
public interface PluginInstaller {
    
    /**
     * Returns a PluginInstaller, so calls can be chained before install.
     */
    PluginInstaller tenantId(String tenantId);
    
    /**
     * Installs the plugin.
     * 
     * @throws FlowableException when the installation fails
     */
    Plugin install(ZipInputStream zipInputStream);
}
