/*
 * Defines the sort keys for plugin queries. KEY and NAME sort on the lower-cased column so case is
 * ignored, and VERSION is a token that PluginQueryImpl.addOrder turns into three columns.
 */
package com.jalvibex.design.engine.impl.plugin;

import java.io.Serializable;

import org.flowable.common.engine.api.query.QueryProperty;

public class PluginQueryProperty {

    /**
     * The intersection cast makes each lambda both a QueryProperty and Serializable.
     */
    public static final QueryProperty ID = (QueryProperty & Serializable) () -> "RES.ID_";
    public static final QueryProperty KEY = (QueryProperty & Serializable) () -> "lower(RES.KEY_)";
    public static final QueryProperty NAME = (QueryProperty & Serializable) () -> "lower(RES.NAME_)";
    public static final QueryProperty VERSION = (QueryProperty & Serializable) () -> "version";
}
