/*
 * Deletes a plugin and adjusts the plugin links that point at it before the plugin row goes. After
 * validating the id and loading the plugin, it fetches at most two of the latest plugins for the
 * same tenant and key to see whether the deleted plugin is the current latest. If it is the only
 * one, all its links are deleted. If it is the latest and another exists, latest-version links
 * move to that next plugin and fix-version links are deleted. If it is not the latest, only
 * fix-version links are deleted.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.impl.persistence.entity.PluginEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeletePluginCmd implements Command<Void> {

    protected String pluginId;

    public DeletePluginCmd(String pluginId) {
        this.pluginId = pluginId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Null and empty ids are rejected before any lookup.
        if (StringUtils.isEmpty(pluginId)) {
            throw new FlowableIllegalArgumentException("pluginId is empty");
        }
        PluginEntityManager pluginEntityManager = CommandContextUtil.getPluginEntityManager(commandContext);
        PluginEntity plugin = pluginEntityManager.findById(pluginId);
        if (plugin == null) {
            // Nothing is touched when the plugin does not exist.
            throw new FlowableObjectNotFoundException("plugin with id " + pluginId + " not found", Plugin.class);
        }

        // get the next two plugins for the given key. one to check if we remove the latest version, and then one for the new latest version
        List<PluginEntity> latestPlugins = pluginEntityManager.findLatestPluginsForTenantByKey(plugin.getTenantId(), plugin.getKey(), 2);
        PluginLinkEntityManager linkEntityManager = CommandContextUtil.getPluginLinkEntityManager(commandContext);
        // Example: plugins A (newest) and B share a key, so the list is [A, B]. Deleting A matches
        // the first entry, and the list has two entries, so links move to B. Deleting B does not
        // match the first entry and takes the else branch. An empty list also takes the else
        // branch.
        if (!latestPlugins.isEmpty() && latestPlugins.get(0).getId().equals(plugin.getId())) {
            if (latestPlugins.size() == 1) {
                // last remaining plugin for that key. just need to delete the plugin links and that's it
                linkEntityManager.deletePluginLinksByPluginId(plugin.getId());

            } else {
                // The next plugin's id comes first and the deleted plugin's id second, so the
                // latest-version links end up on latestPlugins.get(1).
                linkEntityManager.bulkUpdateLatestVersionLinks(latestPlugins.get(1).getId(), plugin.getId());
                // Fix-version links of the deleted plugin are removed here just as in the else
                // branch; only latest-version links are carried over.
                linkEntityManager.deleteFixVersionPluginLinksByPluginId(plugin.getId());
            }

        } else {
            // A plugin that is not the latest only loses its fix-version links; latest-version
            // links stay with the current latest plugin.
            linkEntityManager.deleteFixVersionPluginLinksByPluginId(plugin.getId());
        }

        // The plugin is deleted only after its links have been handled in every branch.
        pluginEntityManager.delete(plugin);
        return null;
    }
}
