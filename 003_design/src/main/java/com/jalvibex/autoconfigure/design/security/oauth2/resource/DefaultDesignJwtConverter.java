/*
 * Lets an application supply a JWT's authorities to the Design JWT authority mapper.
 */
package com.jalvibex.autoconfigure.design.security.oauth2.resource;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;

public interface DefaultDesignJwtConverter {
    
    Collection<GrantedAuthority> convert(Jwt jwt);
}
