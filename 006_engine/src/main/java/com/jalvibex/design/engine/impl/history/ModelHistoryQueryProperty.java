/*
 * Defines the sort column used to order model history queries by version.
 */
package com.jalvibex.design.engine.impl.history;

import java.io.Serializable;

import org.flowable.common.engine.api.query.QueryProperty;

public class ModelHistoryQueryProperty {

    public static final QueryProperty VERSION = (QueryProperty & Serializable) () -> "RES.version";

}
