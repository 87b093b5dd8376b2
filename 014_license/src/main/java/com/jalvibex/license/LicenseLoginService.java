/*
 * Records user logins and counts unique logged-in users in a time range, optionally for one
 * tenant.
 */
package com.jalvibex.license;

import java.time.Instant;
import java.util.List;

public interface LicenseLoginService {

    String getApplication();

    void storeUserLogins(List<UserLogin> userLogins);

    long uniqueUserLoginsWithin(Instant start, Instant end);

    long uniqueUserLoginsWithin(Instant start, Instant end, String tenantId);

}
