package com.jalvibex.design.engine.api.plugin;

/**
 * Represents a plugin resource.
 * <p>
 * A {@link PluginResource} is uniquely identified by its {@link #getName()} and {@link #getPluginId()}.
 */
public interface PluginResource {
    
    String getId();
    
    /**
     * A name is unique only within one plugin, so a lookup by name also needs the plugin id.
     */
    String getName();

    void setName(String name);
    
    /**
     * PluginResourceQuery.includeContent is there to request this content in query results.
     */
    byte[] getBytes();

    void setBytes(byte[] bytes);
    
    /**
     * Returns the plugin resource's plugin id.
     */
    String getPluginId();
    
    /**
     * The reference is a technical id of what the plugin resource is linked to, for example the id of a model.
     * <p>
     * The {@link #getReferenceType()} specifies what is actually referenced.
     */
    String getReference();
    
    /**
     * Returns the referenceType of this plugin resource.
     */
    String getReferenceType();
    
    /**
     * Returns <code>true</code> if this {@link PluginResource} was generated, and <code>false</code> otherwise.
     */
    boolean isGenerated();
}
