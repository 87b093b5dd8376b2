/*
 * Copies engine plugin resources into PluginResourceResponse objects; the list form delegates each
 * element to the single-item form.
 */
package com.jalvibex.design.rest.service.api.plugin;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PluginResourceMapperImpl implements PluginResourceMapper {

    @Override
    public PluginResourceResponse map(com.jalvibex.design.engine.api.plugin.PluginResource pluginResource) {
        // A null input yields null rather than an empty response.
        if (pluginResource == null) {
            return null;
        }

        PluginResourceResponse pluginResourceResponse = new PluginResourceResponse();
        pluginResourceResponse.setId(pluginResource.getId());
        pluginResourceResponse.setName(pluginResource.getName());
        // Only metadata is copied; resource bytes never reach the response.
        pluginResourceResponse.setReference(pluginResource.getReference());
        pluginResourceResponse.setReferenceType(pluginResource.getReferenceType());

        return pluginResourceResponse;
    }

    @Override
    public List<PluginResourceResponse> map(List<com.jalvibex.design.engine.api.plugin.PluginResource> pluginResources) {
        if (pluginResources == null) {
            return null;
        }

        // The list is presized to the input size, and a null element becomes a null entry because
        // map(null) returns null.
        List<PluginResourceResponse> list = new ArrayList<PluginResourceResponse>(pluginResources.size());
        for (com.jalvibex.design.engine.api.plugin.PluginResource pluginResource : pluginResources) {
            list.add(map(pluginResource));
        }

        return list;
    }
}
