/*
 * Builds the JwtAuthenticationConverter that turns a decoded JWT into an authenticated token,
 * using Design's authority mapping and principal claim settings. It runs after Spring Boot's
 * resource server auto-configuration and only when a JwtDecoder bean exists. Authorities come from
 * a DesignJwtGrantedAuthoritiesMapper set up from the mapper properties, and that mapper is given
 * an application-supplied DefaultDesignJwtConverter when one is available.
 */
package com.jalvibex.autoconfigure.design.security.oauth2.resource;

import com.jalvibex.design.security.spring.oauth2.DesignJwtGrantedAuthoritiesMapper;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;

/**
 * Configuration of Flowable Design specific oauth2 JWT token checks. 
 */
@AutoConfiguration(afterName = "org.springframework.boot.security.oauth2.server.resource.autoconfigure.servlet.OAuth2ResourceServerAutoConfiguration")
@EnableConfigurationProperties(FlowableDesignOAuth2ResourceServerProperties.class)
@ConditionalOnClass({ BearerTokenAuthenticationToken.class, DesignJwtGrantedAuthoritiesMapper.class })
@ConditionalOnBean(value = JwtDecoder.class)
public class DesignOAuth2ResourceServerAutoConfiguration {
    
    @Bean
    @ConditionalOnMissingBean
    public JwtAuthenticationConverter flowableJwtAuthenticationConverter(
            FlowableDesignOAuth2ResourceServerProperties resourceServerProperties,
            ObjectProvider<DefaultDesignJwtConverter> defaultJwtConverterProvider) {
        JwtAuthenticationConverter converter = new JwtAuthenticationConverter();
        DesignJwtGrantedAuthoritiesMapper jwtGrantedAuthoritiesConverter =  new DesignJwtGrantedAuthoritiesMapper(resourceServerProperties.getMapper());
        // Without a DefaultDesignJwtConverter bean this step does nothing and the mapper keeps its
        // own default. The method reference adapts the interface to the type that
        // setDefaultConverter expects.
        defaultJwtConverterProvider.ifAvailable(defaultConverter -> jwtGrantedAuthoritiesConverter.setDefaultConverter(defaultConverter::convert));
        converter.setJwtGrantedAuthoritiesConverter(jwtGrantedAuthoritiesConverter);
        
        String principalClaimName = resourceServerProperties.getJwt().getPrincipalClaimName();
        // A null or empty claim name leaves the converter's standard sub claim in place. If it is
        // set, for example to preferred_username, both the converter and the authority mapper read
        // the principal from that claim, so the two agree.
        if(principalClaimName != null && !principalClaimName.isEmpty()) {
            converter.setPrincipalClaimName(principalClaimName);
            jwtGrantedAuthoritiesConverter.setPrincipalClaimName(principalClaimName);
        }
        return converter;
    }

}
