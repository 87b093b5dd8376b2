/*
 * Holds the sort property that orders generations by the CREATED_ column under the RES alias.
 */
package com.jalvibex.design.engine.impl.generation;

import java.io.Serializable;

import org.flowable.common.engine.api.query.QueryProperty;

public class ModelGenerationQueryProperty {
    /**
     * The intersection cast makes the lambda serializable, so it can be stored in a serializable
     * query.
     */
    public static final QueryProperty CREATED = (QueryProperty & Serializable) () -> "RES.CREATED_";
}
