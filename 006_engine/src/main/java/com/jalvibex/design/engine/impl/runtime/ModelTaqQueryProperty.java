/*
 * Holds the serializable sort property used to order model tags by their lower-cased name.
 */
package com.jalvibex.design.engine.impl.runtime;

import java.io.Serializable;

import org.flowable.common.engine.api.query.QueryProperty;

public class ModelTaqQueryProperty {

    public static final QueryProperty NAME = (QueryProperty & Serializable) () -> "lower(RES.name)";

}
