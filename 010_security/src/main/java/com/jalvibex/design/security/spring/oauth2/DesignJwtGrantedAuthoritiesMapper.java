/*
 * Converts a JWT into Spring Security authorities. The default converter supplies the base
 * authorities, and there are none unless it is replaced. The claim named by principalClaimName
 * supplies the user id. Both go, together with every claim of the token, through the shared
 * mapAuthorities pipeline of the superclass.
 */
package com.jalvibex.design.security.spring.oauth2;

import java.util.Collection;
import java.util.Collections;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.util.Assert;

public class DesignJwtGrantedAuthoritiesMapper extends DesignOAuth2CommonGrantedAuthoritiesMapper implements Converter<Jwt, Collection<GrantedAuthority>> {

    /**
     * Returns an empty list, so by default only the claim-driven and identity-service steps
     * produce authorities.
     */
    protected Converter<Jwt, Collection<GrantedAuthority>> defaultConverter = source -> Collections.emptyList();
    protected String principalClaimName = "sub";

    public DesignJwtGrantedAuthoritiesMapper(DesignOAuth2MapperProperties properties) {
        super(properties);
    }

    @Override
    public Collection<GrantedAuthority> convert(Jwt jwt) {
        Collection<GrantedAuthority> authorities = defaultConverter.convert(jwt);
        // Jwt returns null for an absent claim, so a token without this claim skips every
        // identity-service lookup.
        String username = jwt.getClaimAsString(principalClaimName);

        // The cast holds because the shared pipeline builds and returns an ArrayList of
        // GrantedAuthority.
        return (Collection<GrantedAuthority>) mapAuthorities(authorities, jwt.getClaims(), username);
    }

    public void setDefaultConverter(Converter<Jwt, Collection<GrantedAuthority>> defaultConverter) {
        Assert.notNull(defaultConverter, "defaultConverter must not be null");
        this.defaultConverter = defaultConverter;
    }

    public void setPrincipalClaimName(String principalClaimName) {
        Assert.notNull(defaultConverter, "principalClaimName must not be null");
        this.principalClaimName = principalClaimName;
    }
}
