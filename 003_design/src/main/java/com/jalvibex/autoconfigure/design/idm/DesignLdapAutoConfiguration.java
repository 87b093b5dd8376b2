/*
 * Makes LDAP the design engine's identity source when flowable.design.idm.service-type is ldap and
 * both a DesignEngineConfiguration and an LdapOperations bean exist. A DesignLdapConfiguration is
 * built from the LdapOperations and the bound user and group properties, and optional customizer
 * beans are injected into it. A Consumer bean then replaces the engine's identity query service
 * with an LDAP-backed one.
 */
package com.jalvibex.autoconfigure.design.idm;

import com.jalvibex.autoconfigure.design.DesignEngineAutoConfiguration;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.ldap.DesignDistinguishedNameProvider;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapConfigurationApi;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapGroupProperties;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapUserProperties;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapUserTenantIdProvider;
import com.jalvibex.design.engine.impl.idm.ldap.DesignLdapConfiguration;
import com.jalvibex.design.engine.impl.idm.ldap.DesignLdapIdentityQueryService;

import java.util.function.Consumer;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.LdapOperations;

/**
 * afterName names Spring Boot's LDAP auto-configuration by class name, so the ordering holds
 * without that class on the compile classpath, and the LdapOperations bean it defines is visible
 * to the bean condition below.
 */
@AutoConfiguration(
        after = DesignEngineAutoConfiguration.class,
        afterName = "org.springframework.boot.ldap.autoconfigure.LdapAutoConfiguration")
@ConditionalOnBean({ DesignEngineConfiguration.class, LdapOperations.class })
@ConditionalOnProperty(prefix = "flowable.design.idm", name = "service-type", havingValue = "ldap")
public class DesignLdapAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public DesignLdapConfiguration flowableLdapConfiguration(LdapOperations ldapOperations,
            DesignLdapUserProperties userProperties,
            DesignLdapGroupProperties groupProperties,
            ObjectProvider<DesignDistinguishedNameProvider> distinguishedNameProvider,
            ObjectProvider<AttributesMapper<DesignUser>> userAttributesMapper,
            ObjectProvider<AttributesMapper<DesignGroup>> groupAttributeMapper,
            ObjectProvider<DesignLdapUserTenantIdProvider> userTenantIdProvider) {

        // Backs off when the application supplies its own DesignLdapConfiguration, in which case
        // none of the optional beans are applied here.
        DesignLdapConfiguration ldapConfiguration = new DesignLdapConfiguration(ldapOperations, userProperties, groupProperties);

        // Each optional bean is applied only when it resolves to a single or primary candidate;
        // the AttributesMapper providers match on their type argument, so a mapper for DesignUser
        // is not used as one for DesignGroup.
        distinguishedNameProvider.ifUnique(ldapConfiguration::setDistinguishedNameProvider);
        userAttributesMapper.ifUnique(ldapConfiguration::setUserAttributesMapper);
        groupAttributeMapper.ifUnique(ldapConfiguration::setGroupAttributeMapper);
        userTenantIdProvider.ifUnique(ldapConfiguration::setUserTenantIdProvider);

        return ldapConfiguration;
    }

    @Bean
    @ConditionalOnMissingBean(name = "ldapIdmEngineConfigurer")
    public Consumer<DesignEngineConfiguration> ldapIdmEngineConfigurer(DesignLdapConfigurationApi ldapConfiguration) {
        return engineConfiguration -> {
            engineConfiguration.setIdentityQueryService(new DesignLdapIdentityQueryService(ldapConfiguration));
        };
    }

    // Bound from flowable.design.ldap.user, a prefix outside flowable.design.idm, unlike the
    // service-type switch that activates this class.
    @Bean
    @ConfigurationProperties(prefix = "flowable.design.ldap.user")
    public DesignLdapUserProperties flowableLdapUserProperties() {
        return new DesignLdapUserProperties();
    }

    @Bean
    @ConfigurationProperties(prefix = "flowable.design.ldap.group")
    public DesignLdapGroupProperties flowableLdapGroupProperties() {
        return new DesignLdapGroupProperties();
    }

}
