/*
 * Contract for looking up persistent login tokens by series or token value, and for creating and
 * deleting them.
 */
package com.jalvibex.design.security.spring;

import com.jalvibex.design.engine.api.idm.DesignToken;

public interface PersistentTokenService {

    DesignToken getToken(String series);

    DesignToken getToken(String tokenValue, boolean tokenDate);

    void deleteToken(DesignToken token);

    DesignToken createToken(String username, String series, String tokenValue);
}
