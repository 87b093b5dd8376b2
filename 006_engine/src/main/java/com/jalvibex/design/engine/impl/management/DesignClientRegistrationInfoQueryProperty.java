/*
 * Ordering properties for client registration queries, each a Serializable lambda that returns a
 * lowercased column expression so that sorting ignores case.
 */
package com.jalvibex.design.engine.impl.management;

import java.io.Serializable;

import org.flowable.common.engine.api.query.QueryProperty;

public class DesignClientRegistrationInfoQueryProperty {

    public static final QueryProperty CLIENT_ID = (QueryProperty & Serializable) () -> {
        return "lower(RES.CLIENT_ID_)";
    };

    public static final QueryProperty CLIENT_NAME = (QueryProperty & Serializable) () -> {
        return "lower(RES.CLIENT_NAME_)";
    };
}
