/*
 * Defines the user columns a query can be ordered by, each one a ModelQueryProperty built from a
 * RES-qualified column name such as RES.EMAIL_.
 */
package com.jalvibex.design.engine.impl.idm;

import com.jalvibex.design.engine.impl.runtime.ModelQueryProperty;

import org.flowable.common.engine.api.query.QueryProperty;

public class DesignUserQueryProperty {

    public static final QueryProperty ID = new ModelQueryProperty("RES.ID_");
    public static final QueryProperty FIRST_NAME = new ModelQueryProperty("RES.FIRST_NAME_");
    public static final QueryProperty LAST_NAME = new ModelQueryProperty("RES.LAST_NAME_");
    public static final QueryProperty DISPLAY_NAME = new ModelQueryProperty("RES.DISPLAY_NAME_");
    public static final QueryProperty EMAIL = new ModelQueryProperty("RES.EMAIL_");

}
