/*
 * Lets a parser claim a plugin resource by its name through canParse, then fill in that resource's
 * parse context in parseResource.
 */
package com.jalvibex.design.engine.impl.plugin;

public interface PluginResourceParser {

    boolean canParse(String resourceName);

    void parseResource(PluginParseContext context);
}
