/*
 * Sort modes chosen through DesignSortProperties, where DISABLED is the default.
 */
package com.jalvibex.design.engine.api.idm.ldap;

public enum DesignSortMode {
    
    DISABLED, ENABLED, CRITICAL
    
}
