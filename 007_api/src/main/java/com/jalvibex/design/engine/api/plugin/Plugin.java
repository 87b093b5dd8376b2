package com.jalvibex.design.engine.api.plugin;

import java.util.Date;

/**
 * Represents a plugin.
 * <p>
 * A plugin is uniquely identified by its {@link #getKey()} and {@link #getVersion()}.
 */
public interface Plugin {
    
    String getId();
    
    /**
     * Key plus version form the unique identity, so several versions of one key can coexist.
     */
    String getKey();
    
    String getName();
    
    String getDescription();
    
    String getVersion();
    
    Date getReleaseDate();
    
    Date getInstallationDate();
    
    /**
     * Returns <code>true</code> if this plugin is valid for all tenants.
     */
    boolean isGlobal();
    
    String getTenantId();

}
