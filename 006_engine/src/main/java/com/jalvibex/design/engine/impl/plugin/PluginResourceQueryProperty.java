/*
 * Holds the single sort key for plugin resource queries, which orders by the lower-cased name so
 * case is ignored.
 */
package com.jalvibex.design.engine.impl.plugin;

import java.io.Serializable;

import org.flowable.common.engine.api.query.QueryProperty;

public class PluginResourceQueryProperty {

    public static final QueryProperty NAME = (QueryProperty & Serializable) () -> "lower(RES.NAME_)";
}
