/*
 * Holds the three columns that access token queries can order by, wrapped as ModelQueryProperty so
 * DesignAccessTokenQueryImpl can pass them to orderBy.
 */
package com.jalvibex.design.engine.impl.idm;

import com.jalvibex.design.engine.impl.runtime.ModelQueryProperty;

import org.flowable.common.engine.api.query.QueryProperty;

/**
 * Orderable access token columns, qualified with the RES alias.
 */
public class DesignAccessTokenQueryProperty {

    public static final QueryProperty CREATION_TIME = new ModelQueryProperty("RES.CREATION_TIME_");
    public static final QueryProperty EXPIRATION_TIME = new ModelQueryProperty("RES.EXPIRATION_TIME_");
    public static final QueryProperty NAME = new ModelQueryProperty("RES.NAME_");

}
