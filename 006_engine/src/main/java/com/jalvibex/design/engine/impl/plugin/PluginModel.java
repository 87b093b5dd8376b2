/*
 * Holds a plugin descriptor's key, name, description, version text, release date and display
 * order, exposed only through getters. The version stays a raw string; PluginVersion.parse takes
 * such a string to make it comparable.
 */
package com.jalvibex.design.engine.impl.plugin;

import java.time.Instant;

/**
 * The ".plugin" descriptor of a plugin. Jackson fills the fields through their getters.
 */
public class PluginModel {

    protected String key;
    protected String name;
    protected String description;
    protected String version;
    protected Instant releaseDate;
    /**
     * Boxed, so a descriptor without an order leaves it null rather than 0.
     */
    protected Integer order;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public Instant getReleaseDate() {
        return releaseDate;
    }

    public Integer getOrder() {
        return order;
    }
}
