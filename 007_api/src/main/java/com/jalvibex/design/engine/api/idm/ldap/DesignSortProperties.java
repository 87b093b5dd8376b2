/*
 * Holds the sort mode used by the LDAP user and group properties, which is DISABLED unless
 * changed.
 */
package com.jalvibex.design.engine.api.idm.ldap;

public class DesignSortProperties {

    protected DesignSortMode mode = DesignSortMode.DISABLED;
    
    public DesignSortMode getMode() {
        return mode;
    }
    
    public void setMode(DesignSortMode mode) {
        this.mode = mode;
    }
    
}
