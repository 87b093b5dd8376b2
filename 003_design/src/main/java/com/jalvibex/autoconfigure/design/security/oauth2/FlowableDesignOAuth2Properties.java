/*
 * Holds the OAuth2 settings bound under the flowable.design.security.oauth2 prefix, on top of
 * those inherited from DesignOAuth2MapperProperties. The nested currentUser group holds the
 * attribute names read for the current user, and the audience group holds the per-registration
 * audience mapping. DesignSecurityOAuth2AutoConfiguration reads both groups when building its
 * beans.
 */
package com.jalvibex.autoconfigure.design.security.oauth2;

import com.jalvibex.design.security.spring.oauth2.DesignOAuth2MapperProperties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "flowable.design.security.oauth2")
public class FlowableDesignOAuth2Properties extends DesignOAuth2MapperProperties {
    
    /**
     * Both groups are created eagerly and are final without setters, so binding fills the existing
     * instances through their own setters and callers never see either group as null.
     */
    private final OAuth2CurrentUser currentUser = new OAuth2CurrentUser();
    private final Audience audience = new Audience();

    private String postLogoutRedirectUrl = "";

    public OAuth2CurrentUser getCurrentUser() {
        return currentUser;
    }
    
    public String getPostLogoutRedirectUrl() {
        return postLogoutRedirectUrl;
    }
    
    public void setPostLogoutRedirectUrl(String postLogoutRedirectUrl) {
        this.postLogoutRedirectUrl = postLogoutRedirectUrl;
    }

    public Audience getAudience() {
        return audience;
    }

    public static class OAuth2CurrentUser {
        
        protected String firstNameAttribute = "given_name";
        protected String lastNameAttribute = "family_name";
        protected String displayNameAttribute = "name";
        protected String emailAttribute = "email";
        
        public String getFirstNameAttribute() {
            return firstNameAttribute;
        }
        
        public void setFirstNameAttribute(String firstNameAttribute) {
            this.firstNameAttribute = firstNameAttribute;
        }
        
        public String getLastNameAttribute() {
            return lastNameAttribute;
        }
        
        public void setLastNameAttribute(String lastNameAttribute) {
            this.lastNameAttribute = lastNameAttribute;
        }
        
        public String getDisplayNameAttribute() {
            return displayNameAttribute;
        }
        
        public void setDisplayNameAttribute(String displayNameAttribute) {
            this.displayNameAttribute = displayNameAttribute;
        }
        
        public String getEmailAttribute() {
            return emailAttribute;
        }
        
        public void setEmailAttribute(String emailAttribute) {
            this.emailAttribute = emailAttribute;
        }
    }

    /**
     * Unlike OAuth2CurrentUser, this is a non-static inner class, so it can only be created
     * through an enclosing properties instance, as the field above does.
     */
    public class Audience {

        /**
         * Bound from the mapping-enabled key, the same key that the audience configuration's
         * ConditionalOnProperty reads directly from the environment. That condition does not read
         * this field.
         */
        protected boolean mappingEnabled;

        /**
         * Keys are client registration ids and values are the audience to request for each, for
         * example registration id orders mapped to audience orders-api. The field stays null until
         * the property is set.
         */
        protected Map<String, String> registrationIdToAudienceMappings;

        public Map<String, String> getRegistrationIdToAudienceMappings() {
            return registrationIdToAudienceMappings;
        }

        public void setRegistrationIdToAudienceMappings(Map<String, String> registrationIdToAudienceMappings) {
            this.registrationIdToAudienceMappings = registrationIdToAudienceMappings;
        }

        public boolean isMappingEnabled() {
            return mappingEnabled;
        }

        public void setMappingEnabled(boolean mappingEnabled) {
            this.mappingEnabled = mappingEnabled;
        }
    }
}
