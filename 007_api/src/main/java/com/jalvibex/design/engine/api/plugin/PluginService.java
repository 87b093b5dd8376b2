package com.jalvibex.design.engine.api.plugin;

import java.io.InputStream;
import java.util.List;

/**
 * Fluent service for managing plugins.
 * <p>
 * A plugin is a {@link Plugin} object together with a set of plugin resources ({@link PluginResource} objects).
 * <p>
 * A plugin can be installed with the {@link PluginInstaller} class.
 * <p>
 * In order to retrieve or search specific plugin resources, {@link PluginResourceQuery} is used.
 * <p>
 * Plugin resource names can be fetched by using the {@link #getPluginResourceNames(String)}.<br>
 * A specific resource can be fetched as a stream using {@link #getPluginResourceAsStream(String, String)}.
 */
public interface PluginService {

    /**
     * Creates a {@link PluginInstaller} to be used to install a plugin from a zip file.
     */
    PluginInstaller createPluginInstaller();
    
    /**
     * Queries Plugin objects only. Their resources are reached through createPluginResourceQuery
     * or the name and stream lookups. Because a plugin is identified by key and version, a key
     * filter alone can return several results.
     */
    PluginQuery createPluginQuery();

    /**
     * Deletes a plugin including its resources.
     */
    void deletePlugin(String pluginId);

    /**
     * Creates a {@link PluginResourceQuery} to be used to search and/or retrieve specific plugin resources.
     */
    PluginResourceQuery createPluginResourceQuery();

    /**
     * Fetches a list of all PluginResource names for the given id.
     *
     * @param releaseId The id to get the {@link PluginResource} names for
     * @return The list of PluginResource names
     */
    List<String> getPluginResourceNames(String releaseId);

    /**
     * Fetches the resource denoted by the name parameter for the given id as an InputStream.
     *
     * @param releaseId The id to get the {@link PluginResource} for
     * @param resourceName The name of the resource
     * @return The PluginResource as an InputStream
     */
    InputStream getPluginResourceAsStream(String releaseId, String resourceName);

}
