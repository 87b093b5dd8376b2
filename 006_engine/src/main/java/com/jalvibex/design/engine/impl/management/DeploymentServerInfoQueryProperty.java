/*
 * Defines the NAME sort property, a serializable lambda that returns a lowercased name column.
 */
package com.jalvibex.design.engine.impl.management;

import java.io.Serializable;

import org.flowable.common.engine.api.query.QueryProperty;

public class DeploymentServerInfoQueryProperty {

    public static final QueryProperty NAME = (QueryProperty & Serializable) () -> "lower(RES.NAME_)";

}
