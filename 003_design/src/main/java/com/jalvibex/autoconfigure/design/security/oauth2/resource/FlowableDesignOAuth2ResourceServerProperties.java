/*
 * Binds the settings under flowable.design.security.oauth2.resourceserver:
 * jwt.principal-claim-name, plus the nested authority mapper settings used by the resource server
 * auto-configuration.
 */
package com.jalvibex.autoconfigure.design.security.oauth2.resource;

import com.jalvibex.design.security.spring.oauth2.DesignOAuth2MapperProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix="flowable.design.security.oauth2.resourceserver")
public class FlowableDesignOAuth2ResourceServerProperties {
    
    /**
     * These are final and created up front with no setters, so binding fills the existing nested
     * objects and never returns null for them.
     */
    private final Jwt jwt = new Jwt();
    private final DesignOAuth2MapperProperties mapper = new DesignOAuth2MapperProperties();
    
    public Jwt getJwt() {
        return jwt;
    }
    
    public DesignOAuth2MapperProperties getMapper() {
        return mapper;
    }
    
    public static class Jwt {
        
        private String principalClaimName;
        
        public String getPrincipalClaimName() {
            return principalClaimName;
        }
        
        public void setPrincipalClaimName(String principalClaimName) {
            this.principalClaimName = principalClaimName;
        }
        
    }

}
