package com.jalvibex.design.engine.impl.idm;

import com.jalvibex.design.engine.impl.runtime.ModelQueryProperty;

import org.flowable.common.engine.api.query.QueryProperty;

/**
 * Orderable group properties. The LDAP and Microsoft Graph group queries map these names to their
 * own sort attributes.
 */
public class DesignGroupQueryProperty {

    public static final QueryProperty ID = new ModelQueryProperty("RES.ID_");
    public static final QueryProperty KEY = new ModelQueryProperty("RES.KEY_");
    public static final QueryProperty NAME = new ModelQueryProperty("RES.NAME_");
    public static final QueryProperty TYPE = new ModelQueryProperty("RES.TYPE_");

}
