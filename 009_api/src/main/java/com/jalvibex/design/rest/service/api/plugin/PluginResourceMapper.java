/*
 * Converts engine plugin resources, one at a time or as a list, into PluginResourceResponse
 * objects, with MapStruct registering the implementation as a Spring bean.
 */
package com.jalvibex.design.rest.service.api.plugin;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface PluginResourceMapper {

    PluginResourceResponse map(com.jalvibex.design.engine.api.plugin.PluginResource pluginResource);

    List<PluginResourceResponse> map(List<com.jalvibex.design.engine.api.plugin.PluginResource> pluginResources);
}
