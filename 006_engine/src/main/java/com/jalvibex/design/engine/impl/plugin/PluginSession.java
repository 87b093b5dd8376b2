/*
 * Defines a command-scoped session that supplies the plugins linked to a workspace. As a Flowable
 * Session it has flush and close hooks for the end of the command.
 */
package com.jalvibex.design.engine.impl.plugin;

import com.jalvibex.design.engine.api.plugin.Plugin;

import java.util.Collection;

import org.flowable.common.engine.impl.interceptor.Session;

public interface PluginSession extends Session {

    Collection<Plugin> getPluginsForWorkspace(String workspaceId);

}
