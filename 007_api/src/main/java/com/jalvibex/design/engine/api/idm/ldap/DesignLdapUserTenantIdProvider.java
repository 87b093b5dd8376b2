/*
 * Contract that derives a user's tenant id from their LDAP attributes and, for a given tenant id,
 * may supply a search filter.
 */
package com.jalvibex.design.engine.api.idm.ldap;

import java.util.Optional;

import javax.naming.directory.Attributes;

import org.springframework.ldap.filter.Filter;

public interface DesignLdapUserTenantIdProvider {
    
    String determineTenantId(Attributes attributes);
    
    Optional<Filter> createTenantIdFilter(String tenantId);

}
