/*
 * Spring factory bean that builds an LdapAuthenticationProvider from a bind authenticator and an
 * authorities populator. Each collaborator is taken from its field if already set. Otherwise it is
 * fetched from the application context on first use and cached in that field. The user search and
 * populator fall back to the Design LDAP defaults when no bean of their type is available.
 * setApplicationContext must run before createInstance, because these lookups go through the
 * context.
 */
package com.jalvibex.design.security.spring.ldap;

import com.jalvibex.design.engine.api.idm.ldap.DesignLdapConfigurationApi;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.ldap.core.support.BaseLdapPathContextSource;
import org.springframework.security.ldap.authentication.AbstractLdapAuthenticator;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.LdapAuthenticator;
import org.springframework.security.ldap.search.LdapUserSearch;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

public class DesignLdapAuthenticationProviderFactory extends AbstractFactoryBean<LdapAuthenticationProvider> implements ApplicationContextAware {

    protected ApplicationContext applicationContext;
    protected DesignLdapConfigurationApi ldapConfiguration;
    protected BaseLdapPathContextSource contextSource;
    protected LdapUserSearch ldapUserSearch;
    protected LdapAuthoritiesPopulator ldapAuthoritiesPopulator;
    /**
     * Used only by the default populator built here; a populator bean taken from the context never
     * sees it.
     */
    protected String defaultRole;

    @Override
    public Class<?> getObjectType() {
        return LdapAuthenticationProvider.class;
    }

    @Override
    protected LdapAuthenticationProvider createInstance() {
        // The authenticator resolves the context source and user search; only then is the
        // populator resolved.
        LdapAuthenticator ldapAuthenticator = createLdapAuthenticator();
        LdapAuthoritiesPopulator authoritiesPopulator = getLdapAuthoritiesPopulator();
        return new LdapAuthenticationProvider(ldapAuthenticator, authoritiesPopulator);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
    
    protected BaseLdapPathContextSource getContextSource() {
        if (contextSource != null) {
            return contextSource;
        }

        // getBean by type fails unless exactly one matching bean, or a primary one, exists.
        contextSource = applicationContext.getBean(BaseLdapPathContextSource.class);
        return contextSource;
    }

    protected LdapAuthenticator createLdapAuthenticator() {
        // Bind authentication: the user search finds the entry, then the directory checks the
        // password by binding as that entry.
        AbstractLdapAuthenticator ldapAuthenticator = new BindAuthenticator(getContextSource());
        ldapAuthenticator.setUserSearch(getLdapUserSearch());
        // The authenticator is created outside the container, so its configuration check must be
        // run by hand here.
        ldapAuthenticator.afterPropertiesSet();
        return ldapAuthenticator;
    }

    protected LdapUserSearch getLdapUserSearch() {
        if (ldapUserSearch != null) {
            return ldapUserSearch;
        }

        // Uses an LdapUserSearch bean if one is available, else builds the default from the LDAP
        // configuration.
        ldapUserSearch = applicationContext.getBeanProvider(LdapUserSearch.class)
                        .getIfAvailable(this::createDefaultLdapUserSearch);
        return ldapUserSearch;
    }

    protected LdapAuthoritiesPopulator getLdapAuthoritiesPopulator() {
        if (ldapAuthoritiesPopulator != null) {
            return ldapAuthoritiesPopulator;
        }

        ldapAuthoritiesPopulator = applicationContext.getBeanProvider(LdapAuthoritiesPopulator.class)
                .getIfAvailable(this::createDefaultLdapAuthoritiesPopulator);
        return ldapAuthoritiesPopulator;
    }

    protected LdapAuthoritiesPopulator createDefaultLdapAuthoritiesPopulator() {
        // When configured, the default role is added to every authenticated user's authorities.
        DesignLdapAuthoritiesPopulator defaultAuthoritiesPopulator = new DesignLdapAuthoritiesPopulator(getLdapConfiguration());
        if (defaultRole != null) {
            defaultAuthoritiesPopulator.setDefaultRole(defaultRole);
        }
        return defaultAuthoritiesPopulator;
    }

    protected DesignLdapConfigurationApi getLdapConfiguration() {
        if (ldapConfiguration != null) {
            return ldapConfiguration;
        }

        // Same single-bean rule as the context source lookup.
        ldapConfiguration = applicationContext.getBean(DesignLdapConfigurationApi.class);
        return ldapConfiguration;
    }

    protected LdapUserSearch createDefaultLdapUserSearch() {
        return new DesignLdapUserSearch(getLdapConfiguration());
    }
}
