/*
 * Records one user's login time, optionally with a tenant.
 */
package com.jalvibex.license;

import java.time.Instant;

public final class UserLogin {

    protected final String userId;
    protected final String tenantId;
    protected final Instant timestamp;

    public UserLogin(String userId, Instant timestamp) {
        // Uses an empty tenant id when none is given. No argument is checked for null.
        this(userId, "", timestamp);
    }

    public UserLogin(String userId, String tenantId, Instant timestamp) {
        this.userId = userId;
        this.tenantId = tenantId;
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Instant getTimestamp() {
        return timestamp;
    }
}
