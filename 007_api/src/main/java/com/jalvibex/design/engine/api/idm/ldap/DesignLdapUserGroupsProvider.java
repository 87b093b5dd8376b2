/*
 * Contract that works out a user's groups from the user id and the user's LDAP attributes.
 */
package com.jalvibex.design.engine.api.idm.ldap;

import com.jalvibex.design.engine.api.idm.DesignGroup;

import java.util.List;

import javax.naming.directory.Attributes;

public interface DesignLdapUserGroupsProvider {
    
    List<DesignGroup> determineUserGroups(String userId, Attributes userAttributes);

}
