/*
 * Holds the sort property for part queries: CREATED names the column RES.CREATED_.
 */
package com.jalvibex.design.engine.impl.generation;

import java.io.Serializable;

import org.flowable.common.engine.api.query.QueryProperty;

public class ModelGenerationPartQueryProperty {
    
    /**
     * The intersection cast makes the lambda Serializable, so queries that hold it can be
     * serialized.
     */
    public static final QueryProperty CREATED = (QueryProperty & Serializable) () -> "RES.CREATED_";
    
}
