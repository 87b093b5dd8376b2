/*
 * Lists the resource names stored for a plugin, failing with a not-found error when no plugin has
 * the given id.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.impl.persistence.entity.PluginEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetPluginResourceNamesCmd implements Command<List<String>> {

    protected String pluginId;

    public GetPluginResourceNamesCmd(String pluginId) {
        this.pluginId = pluginId;
    }

    @Override
    public List<String> execute(CommandContext commandContext) {
        // Null and empty ids are both rejected by isEmpty.
        if (StringUtils.isEmpty(pluginId)) {
            throw new FlowableIllegalArgumentException("pluginId is empty");
        }

        // Checking the plugin first separates an unknown plugin, which throws, from a known plugin
        // without resources, whose result comes straight from the resource entity manager's name
        // query.
        PluginEntity pluginEntity = CommandContextUtil.getPluginEntityManager(commandContext).findById(pluginId);
        if (pluginEntity != null) {

            return CommandContextUtil.getPluginResourceEntityManager(commandContext).findPluginResourceNamesByPluginId(pluginId);
        }

        throw new FlowableObjectNotFoundException("plugin with id " + pluginId + " not found", Plugin.class);
    }
}
