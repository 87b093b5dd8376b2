/*
 * Registers current-user enhancers under two independent conditions. The access-token enhancer is
 * registered when the JWT classes are present and an access-token signing secret is configured.
 * The license-upload enhancer is registered when flowable.design.db-store-enabled is true.
 */
package com.jalvibex.autoconfigure.design.rest;

import org.springframework.boot.autoconfigure.condition.AllNestedConditions;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

public class DesignCurrentUserEnhancersConfiguration {

    @Configuration(proxyBeanMethods = false)
    @Conditional(AccessTokenEnhancerCondition.class)
    public static class AccessTokenConfiguration {

        @Bean
        public DesignAccessTokenCurrentUserEnhancer designAccessTokenCurrentUserEnhancer() {
            return new DesignAccessTokenCurrentUserEnhancer();
        }
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(value = "flowable.design.db-store-enabled", havingValue = "true")
    public static class LicenseDbStoreConfiguration {

        @Bean
        public LicenseUploadAllowedFeatureCurrentUserEnhancer licenseUploadAllowedFeatureCurrentUserEnhancer() {
            return new LicenseUploadAllowedFeatureCurrentUserEnhancer();
        }
    }

    /**
     * AllNestedConditions matches only when every nested condition matches: here, both JWT classes
     * must be on the classpath and the signing-secret property must be set.
     */
    static class AccessTokenEnhancerCondition extends AllNestedConditions {

        AccessTokenEnhancerCondition() {
            // Evaluated while configuration is parsed, so a failing condition skips the whole
            // AccessTokenConfiguration class before its bean is registered.
            super(ConfigurationCondition.ConfigurationPhase.PARSE_CONFIGURATION);
        }

        @ConditionalOnClass({ Jwt.class, JwtAuthenticationToken.class })
        static class JwtAvailable {

        }

        /**
         * With no havingValue, the property matches when it is set to any value other than
         * "false".
         */
        @ConditionalOnProperty(prefix = "flowable.design.security.access-token", name = "signing-secret")
        static class AccessTokenSigningSecretProperty {

        }
    }

}
