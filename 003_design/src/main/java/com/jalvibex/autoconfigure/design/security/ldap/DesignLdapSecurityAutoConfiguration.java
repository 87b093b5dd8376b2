/*
 * Registers the LDAP-backed user lookup for security when a DesignLdapConfigurationApi bean is
 * present. An authorities populator and a user search are each built from that LDAP configuration,
 * and a UserDetailsService combines any LdapUserSearch bean with the authorities populator. Each
 * bean backs off when a matching bean already exists.
 */
package com.jalvibex.autoconfigure.design.security.ldap;

import com.jalvibex.autoconfigure.design.idm.DesignLdapAutoConfiguration;
import com.jalvibex.autoconfigure.design.security.DesignSecurityAutoConfiguration;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapConfigurationApi;
import com.jalvibex.design.security.spring.ldap.DesignLdapAuthoritiesPopulator;
import com.jalvibex.design.security.spring.ldap.DesignLdapUserSearch;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.ldap.search.LdapUserSearch;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;
import org.springframework.security.ldap.userdetails.LdapUserDetailsService;

/**
 * Running after DesignLdapAutoConfiguration lets the ConditionalOnBean check see the LDAP
 * configuration bean registered there. Running before DesignSecurityAutoConfiguration puts these
 * beans in place before that configuration's conditions are evaluated.
 */
@AutoConfiguration(after = DesignLdapAutoConfiguration.class, before = DesignSecurityAutoConfiguration.class)
@ConditionalOnBean(DesignLdapConfigurationApi.class)
public class DesignLdapSecurityAutoConfiguration {
    
    @Bean
    @ConditionalOnMissingBean
    public LdapAuthoritiesPopulator ldapAuthoritiesPopulator(DesignLdapConfigurationApi ldapConfiguration) {
        return new DesignLdapAuthoritiesPopulator(ldapConfiguration);
    }
    
    @Bean
    @ConditionalOnMissingBean
    public DesignLdapUserSearch designLdapUserSearch(DesignLdapConfigurationApi ldapConfiguration) {
        return new DesignLdapUserSearch(ldapConfiguration);
    }
    
    /**
     * The condition checks the declared return type, so any existing UserDetailsService,
     * LDAP-based or not, suppresses this one.
     */
    @Bean
    @ConditionalOnMissingBean
    public UserDetailsService ldapUserDetailsService(LdapUserSearch userSearch, LdapAuthoritiesPopulator ldapAuthoritiesPopulator) {
        return new LdapUserDetailsService(userSearch, ldapAuthoritiesPopulator);
    }
}
