/*
 * Defines the sort columns for package revision queries. The intersection cast makes each lambda
 * Serializable along with the query.
 */
package com.jalvibex.design.engine.impl.history;

import java.io.Serializable;

import org.flowable.common.engine.api.query.QueryProperty;

public class PackageRevisionQueryProperty {

    public static final QueryProperty CREATED = (QueryProperty & Serializable) () -> "RES.CREATED_";
    public static final QueryProperty KEY = (QueryProperty & Serializable) () -> "RES.KEY_";

}
