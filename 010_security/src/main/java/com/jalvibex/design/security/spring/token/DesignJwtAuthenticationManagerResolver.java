/*
 * Picks the AuthenticationManager for a JWT issuer. The constructor adapts each
 * AuthenticationProvider into a manager through its authenticate method and keys it by issuer, and
 * resolve looks the issuer up, falling back to the default manager when there is no entry.
 */
package com.jalvibex.design.security.spring.token;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationManagerResolver;
import org.springframework.security.authentication.AuthenticationProvider;

public class DesignJwtAuthenticationManagerResolver implements AuthenticationManagerResolver<String> {

    protected final AuthenticationManager defaultAuthenticationManager;
    protected final Map<String, AuthenticationManager> authenticationManagers;

    public DesignJwtAuthenticationManagerResolver(AuthenticationProvider defaultJwtAuthenticationProvider, Map<String, AuthenticationProvider> authenticationProviders) {
        // A null default provider leaves the default manager null, so resolve returns null for
        // every issuer not in the map.
        this.defaultAuthenticationManager = defaultJwtAuthenticationProvider != null ? defaultJwtAuthenticationProvider::authenticate : null;
        // Entries are copied into a fresh map, so later changes to the caller's map have no effect
        // here.
        this.authenticationManagers = new HashMap<>();

        for (Map.Entry<String, AuthenticationProvider> entry : authenticationProviders.entrySet()) {
            String issuer = entry.getKey();
            AuthenticationProvider authenticationProvider = entry.getValue();
            this.authenticationManagers.put(issuer, authenticationProvider::authenticate);
        }
    }

    @Override
    public AuthenticationManager resolve(String issuer) {
        return authenticationManagers.getOrDefault(issuer, defaultAuthenticationManager);
    }
}
