package com.jalvibex.license.db;

import com.jalvibex.license.UserLogin;

import java.time.Instant;
import java.util.List;

/**
 * Storage for user logins per application, and for counts of distinct users within a time window,
 * across all tenants or narrowed to one tenant.
 */
public interface LicenseUserLoginRepository {

    /**
     * Persist a batch of {@link UserLogin} instances to peristant storage.
     *
     * @param logins The entries to add.
     * @param application The name of the application that added the logins
     */
    void insertLogins(List<UserLogin> logins, String application);

    /**
     * Get the count of the number of unique users for a given application over a time period
     *
     * @param start       The start of the time window
     * @param end         The end of the time window
     * @param application The name of the application
     * @return The number of unique users
     */
    long uniqueUserLoginsWithin(Instant start, Instant end, String application);

    /**
     * Get the count of the number of unique users for a given application and tenant over a time period
     *
     * @param start       The start of the time window
     * @param end         The end of the time window
     * @param application The name of the application
     * @param tenantId    The name of the tenant
     * @return The number of unique users
     */
    long uniqueUserLoginsWithin(Instant start, Instant end, String application, String tenantId);
}
