/*
 * Exposes plugin operations by delegating to the engine configuration. Queries come from the
 * entity managers. Deletion and resource reads each run as a separate command through the
 * inherited executor, and each call waits for its command's result.
 */
package com.jalvibex.design.engine.impl.plugin;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.plugin.PluginInstaller;
import com.jalvibex.design.engine.api.plugin.PluginQuery;
import com.jalvibex.design.engine.api.plugin.PluginResourceQuery;
import com.jalvibex.design.engine.api.plugin.PluginService;
import com.jalvibex.design.engine.impl.cmd.DeletePluginCmd;
import com.jalvibex.design.engine.impl.cmd.GetPluginResourceInputStreamCmd;
import com.jalvibex.design.engine.impl.cmd.GetPluginResourceNamesCmd;

import java.io.InputStream;
import java.util.List;

import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class PluginServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements PluginService {


    public PluginServiceImpl(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public PluginInstaller createPluginInstaller() {
        // Each call builds a new installer that shares this service's executor and the
        // configuration's JSON mapper.
        return new PluginInstallerImpl(this.commandExecutor, configuration.getObjectMapper());
    }

    @Override
    public PluginQuery createPluginQuery() {
        return configuration.getEntityManagers().getPluginEntityManager().createPluginQuery();
    }

    @Override
    public void deletePlugin(String pluginId) {
        this.commandExecutor.execute(new DeletePluginCmd(pluginId));
    }

    @Override
    public PluginResourceQuery createPluginResourceQuery() {
        return configuration.getEntityManagers().getPluginResourceEntityManager().createPluginResourceQuery();
    }

    @Override
    public List<String> getPluginResourceNames(String pluginId) {
        // The plugin id is passed to the command unchecked here, so any check on it happens inside
        // the command.
        return this.commandExecutor.execute(new GetPluginResourceNamesCmd(pluginId));
    }

    @Override
    public InputStream getPluginResourceAsStream(String pluginId, String resourceName) {
        // The stream is returned after the command has finished, so the caller reads it outside
        // the command and must close it.
        return this.commandExecutor.execute(new GetPluginResourceInputStreamCmd(pluginId, resourceName));
    }
}
