/*
 * Request body for linking a workspace with a plugin, carrying either a plugin id, which pins one
 * plugin version, or a plugin key, which follows the latest version. The class only holds and
 * exposes the two values.
 */
package com.jalvibex.design.rest.service.api.management;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request that is used for linking a workspace with a plugin")
public class WorkspaceLinkPluginRequest {

    @ApiModelProperty("The id of the plugin. When this is used then the workspace is linked with the exact version of the plugin. Mutually exclusive with pluginKey")
    protected String pluginId;

    @ApiModelProperty("The key of the plugin. When this is used then the workspace is linked the latest version of the plugin always. Mutually exclusive with pluginId")
    protected String pluginKey;

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public void setPluginKey(String pluginKey) {
        this.pluginKey = pluginKey;
    }
}
