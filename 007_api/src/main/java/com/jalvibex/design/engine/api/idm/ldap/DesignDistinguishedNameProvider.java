/*
 * Contract that turns a collection of user ids into their distinguished names.
 */
package com.jalvibex.design.engine.api.idm.ldap;

import java.util.Collection;

public interface DesignDistinguishedNameProvider {
    
    Collection<String> getUserDns(Collection<String> userIds);

}
