/*
 * Returns the stored bytes of one named plugin resource as an in-memory stream, after checking
 * that both identifiers are non-empty. The resource is looked up by plugin id and name in one
 * query. Only when that lookup fails is the plugin itself looked up, so the caller learns whether
 * the plugin or just the resource is missing.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.impl.persistence.entity.PluginResourceEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetPluginResourceInputStreamCmd implements Command<InputStream> {

    protected String pluginId;
    protected String resourceName;

    public GetPluginResourceInputStreamCmd(String pluginId, String resourceName) {
        this.pluginId = pluginId;
        this.resourceName = resourceName;
    }

    @Override
    public InputStream execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(pluginId)) {
            throw new FlowableIllegalArgumentException("pluginId is empty");
        }

        if (StringUtils.isEmpty(resourceName)) {
            throw new FlowableIllegalArgumentException("resourceName is empty");
        }

        PluginResourceEntity pluginResourceEntity = CommandContextUtil.getPluginResourceEntityManager(commandContext)
                .findResourceByPluginIdAndName(pluginId, resourceName);
        // The second lookup exists only to choose the error: a known plugin means the resource
        // name is wrong, otherwise the plugin id is.
        if (pluginResourceEntity == null) {

            if (CommandContextUtil.getPluginEntityManager(commandContext).findById(pluginId) != null) {
                throw new FlowableObjectNotFoundException("plugin resource with name " + resourceName + " not found in plugin " + pluginId, PluginResourceEntity.class);
            }

            throw new FlowableObjectNotFoundException("plugin with id " + pluginId + " not found", Plugin.class);
        }

        // The stream wraps the entity's byte array, so it holds no external resource that needs
        // closing.
        return new ByteArrayInputStream(pluginResourceEntity.getBytes());
    }
}
