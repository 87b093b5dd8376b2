/*
 * Declares MapStruct conversions from engine plugins to REST plugin responses, singly or as lists,
 * as a Spring bean.
 */
package com.jalvibex.design.rest.service.api.plugin;

import com.jalvibex.design.engine.api.plugin.Plugin;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface PluginMapper {

    PluginResponse map(Plugin target);

    List<PluginResponse> map(List<Plugin> target);
}
