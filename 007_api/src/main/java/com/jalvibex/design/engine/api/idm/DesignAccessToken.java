package com.jalvibex.design.engine.api.idm;

import java.util.Date;

/**
 * Represents a token used to authorize non-interactive requests (headless, CI...).
 */
public interface DesignAccessToken {
    
    String getId();
    String getName();
    String getDescription();
    Date getCreationTime();
    Date getExpirationTime();
    String getUserId();
    String getTenantId();
    
    /**
     * This is not the plain text value, which only DesignNewAccessToken exposes, at generation.
     */
    String getTokenValue();

}
