/*
 * Wraps a plain property name as a Flowable QueryProperty, used for the group query's ordering
 * constants.
 */
package com.jalvibex.design.engine.impl.idm.ldap;

import org.flowable.common.engine.api.query.QueryProperty;

public class DesignLdapQueryProperty implements QueryProperty {

    protected final String name;

    public DesignLdapQueryProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
