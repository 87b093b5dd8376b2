package com.jalvibex.design.engine.api.idm;

/**
 * This class identifies an access token whose plain text value is available only when the token is generated.
 */
public interface DesignNewAccessToken extends DesignAccessToken {
    
    /**
     * Only available right after generation. Tokens read back later expose only getTokenValue.
     */
    String getPlainTextValue();
    
}
