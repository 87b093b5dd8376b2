package com.jalvibex.design.engine.impl.plugin.task;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A ".pluginTask" resource. Its "type" field selects the concrete task model.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(@JsonSubTypes.Type(value = PluginTaskServiceModel.class, name = "service"))
public abstract class PluginTaskModel {

    protected String key;

    public String getKey() {
        return key;
    }
}
