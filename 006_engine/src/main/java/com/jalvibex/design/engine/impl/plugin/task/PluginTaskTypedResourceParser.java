/*
 * Contract for parsers that each handle one kind of plugin task model.
 */
package com.jalvibex.design.engine.impl.plugin.task;

import com.jalvibex.design.engine.impl.plugin.PluginParseContext;

public interface PluginTaskTypedResourceParser {

    boolean canParse(PluginTaskModel taskModel);

    void parse(PluginTaskModel taskModel, PluginParseContext context);
}
