/*
 * Forwards each call to LicenseInstanceCountRepository and adds the application name given at
 * construction, so the stores and queries of one instance are tied to that name. It keeps no other
 * state.
 */
package com.jalvibex.license;

import com.jalvibex.license.db.LicenseInstanceCountRepository;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

public class LicenseInstanceCountServiceImpl implements LicenseInstanceCountService {

    protected final String application;
    protected final LicenseInstanceCountRepository licenseInstanceCountRepository;

    public LicenseInstanceCountServiceImpl(String application, LicenseInstanceCountRepository licenseInstanceCountRepository) {
        this.application = application;
        this.licenseInstanceCountRepository = licenseInstanceCountRepository;
    }

    @Override
    public String getApplication() {
        return application;
    }
    
    @Override
    public void storeInstanceCounts(List<InstanceCount> instanceCounts, String signature) {
        // The signature string is passed to the repository unchanged; nothing here checks it
        // against the counts.
        licenseInstanceCountRepository.insertCounts(instanceCounts, signature, application);
    }

    @Override
    public Collection<InstanceCountByScopeTypeAndScopeSubType> instanceCountsByScopeTypeAndScopeSubTypeWithin(Instant start, Instant end) {
        // Both range bounds go straight to the repository, which decides how start and end are
        // applied.
        return licenseInstanceCountRepository.instanceCountsByScopeTypeAndScopeSubTypeWithin(start, end, application);
    }

}
