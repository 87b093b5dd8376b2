/*
 * Fluent builder for a non-interactive access token tied to a user and tenant. It collects groups
 * and allowed features before create returns the new token with its plain text value.
 */
package com.jalvibex.design.engine.api.idm;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;

public interface DesignAccessTokenBuilder {

    DesignAccessTokenBuilder userId(String userId);
    DesignAccessTokenBuilder tenantId(String tenantId);
    DesignAccessTokenBuilder name(String name);
    DesignAccessTokenBuilder description(String description);
    DesignAccessTokenBuilder addGroup(String groupKey);
    DesignAccessTokenBuilder addGroups(Collection<String> groups);
    DesignAccessTokenBuilder addAllowedFeature(String feature);
    DesignAccessTokenBuilder addAllowedFeatures(Collection<String> features);
    
    /**
     * Expiry can be given as a relative duration here or as a fixed instant below.
     */
    DesignAccessTokenBuilder validFor(Duration duration);
    DesignAccessTokenBuilder validUntil(Instant expirationTime);
    
    /**
     * The returned type is the only one exposing the plain text value, so callers must read it
     * from this result.
     */
    DesignNewAccessToken create();

}
