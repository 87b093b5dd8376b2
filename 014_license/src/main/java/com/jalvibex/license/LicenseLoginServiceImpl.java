/*
 * Forwards each call to LicenseUserLoginRepository with the application name given at
 * construction, so recorded and counted logins are tied to that name.
 */
package com.jalvibex.license;

import com.jalvibex.license.db.LicenseUserLoginRepository;

import java.time.Instant;
import java.util.List;

public class LicenseLoginServiceImpl implements LicenseLoginService {

    protected final String application;

    protected final LicenseUserLoginRepository userLoginRepository;

    public LicenseLoginServiceImpl(String application, LicenseUserLoginRepository userLoginRepository) {
        this.application = application;
        this.userLoginRepository = userLoginRepository;
    }

    @Override
    public String getApplication() {
        return application;
    }

    @Override
    public void storeUserLogins(List<UserLogin> userLogins) {
        userLoginRepository.insertLogins(userLogins, application);
    }

    @Override
    public long uniqueUserLoginsWithin(Instant start, Instant end) {
        // Counts across all tenants of the application; the overload below adds tenantId as a
        // further filter.
        return userLoginRepository.uniqueUserLoginsWithin(start, end, application);
    }

    @Override
    public long uniqueUserLoginsWithin(Instant start, Instant end, String tenantId) {
        return userLoginRepository.uniqueUserLoginsWithin(start, end, application, tenantId);
    }

}
