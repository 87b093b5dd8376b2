/*
 * Defines the case-insensitive sort expression for ordering tenant query results by name.
 */
package com.jalvibex.design.engine.impl.management;

import java.io.Serializable;

import org.flowable.common.engine.api.query.QueryProperty;

public class TenantQueryProperty {
    public static final QueryProperty NAME = (QueryProperty & Serializable) () -> "lower(RES.NAME_)";
}
