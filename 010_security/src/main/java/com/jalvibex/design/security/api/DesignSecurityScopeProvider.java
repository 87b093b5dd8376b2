/*
 * Maps a principal to the scope used for permission checks.
 */
package com.jalvibex.design.security.api;

import java.security.Principal;

public interface DesignSecurityScopeProvider {

    DesignSecurityScope getSecurityScope(Principal authentication);
}
