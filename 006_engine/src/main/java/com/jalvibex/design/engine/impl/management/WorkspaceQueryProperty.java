/*
 * Holds the sort expressions for workspace queries. Each one lower-cases its column, so ordering
 * ignores case.
 */
package com.jalvibex.design.engine.impl.management;

import java.io.Serializable;

import org.flowable.common.engine.api.query.QueryProperty;

public class WorkspaceQueryProperty {

    public static final QueryProperty KEY = (QueryProperty & Serializable) () -> "lower(RES.KEY_)";
    public static final QueryProperty NAME = (QueryProperty & Serializable) () -> "lower(RES.NAME_)";
}
