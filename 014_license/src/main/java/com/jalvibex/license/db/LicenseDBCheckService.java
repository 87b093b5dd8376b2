/*
 * Keeps the license check in step with the single license row that LicenseStoreService keeps in
 * the database. The constructor loads that row. Both update methods store a new license and then
 * load it. checkLatestLicenseInfo fetches only the stored row's id, at most about once a minute,
 * and reloads when that id differs from licenseEntityId. lastInfoCheckTime throttles those lookups
 * and is cleared after every load, so the next check queries the database at once.
 */
package com.jalvibex.license.db;

import com.jalvibex.license.BaseLicenseCheckService;
import com.jalvibex.license.License;
import com.jalvibex.license.LicenseResponse;
import com.jalvibex.license.LicenseStoreMode;
import com.jalvibex.license.exception.FlowableLicenseServiceNotInitializedException;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

public final class LicenseDBCheckService extends BaseLicenseCheckService {

    private final LicenseStoreService licenseStoreService;
    /**
     * Id of the row whose bytes were last loaded. It stays null until a load succeeds, so any
     * stored license found later triggers a reload.
     */
    private String licenseEntityId;
    private LocalTime lastInfoCheckTime;

    public LicenseDBCheckService(LicenseStoreService licenseStoreService) {
        this.licenseStoreService = licenseStoreService;
        initialize();
    }

    @Override
    public LicenseResponse updateLicenseWithResource(Resource licenseResource) {
        // Runs before storeLicenseResource replaces the row, so an exception from this check
        // leaves the stored license as it was.
        licenseResourceIntegrityIsValid(licenseResource);
        LicenseEntity licenseEntity = licenseStoreService.storeLicenseResource(licenseResource);
        initialize(licenseEntity.getResource());
        // Set only after loading succeeds, so checkLatestLicenseInfo treats the new row as current
        // and does not reload it.
        licenseEntityId = licenseEntity.getId();
        License license = licenseChecker.getLicense();
        return new LicenseResponse(license);
    }

    @Override
    public LicenseResponse updateLicense(byte[] licenseByteArray) {
        licenseResourceIntegrityIsValid(new ByteArrayResource(licenseByteArray));
        LicenseEntity licenseEntity = licenseStoreService.storeLicense(licenseByteArray);
        initialize(licenseEntity.getResource());
        licenseEntityId = licenseEntity.getId();
        License license = licenseChecker.getLicense();
        return new LicenseResponse(license);
    }

    @Override
    public void initialize() {
        try {
            LicenseEntity licenseEntity = licenseStoreService.getLicenseWithResource();
            initialize(licenseEntity.getResource());
            licenseEntityId = licenseEntity.getId();
        } catch (FlowableObjectNotFoundException fonf) {
            // An empty table is not an error here: the service stays unloaded and the constructor
            // still completes. Any other failure, including several stored rows, becomes
            // FlowableLicenseServiceNotInitializedException.
            logger.warn("No Flowable license found in database");
        } catch (Exception ex) {
            logger.warn("Could not initialize License Service", ex);
            throw new FlowableLicenseServiceNotInitializedException("Could not initialize License Service");
        }
    }

    @Override
    protected void checkLatestLicenseInfo() {
        if (!lastInfoCheckNeeded()) {
            return;
        }

        try {
            LicenseEntity licenseEntity = licenseStoreService.getLicenseInfo();
            lastInfoCheckTime = LocalTime.now();

            // Reload if the stored license differs from the currently loaded one
            if (licenseEntity != null && (licenseEntityId == null || !(licenseEntityId.equals(licenseEntity.getId())))) {
                initialize();
            }
        } catch (FlowableObjectNotFoundException fonf) {
            // No stored row means the license was removed. The loaded checker is dropped and the
            // caller gets FlowableLicenseServiceNotInitializedException.
            licenseChecker = null;
            throw new FlowableLicenseServiceNotInitializedException("Could not fetch license from database");
        }
    }

    @Override
    public LicenseStoreMode getLicenseStoreMode() {
        return LicenseStoreMode.DB;
    }

    private void initialize(byte[] licenseByteArray) {
        Resource newLicenseResource = new ByteArrayResource(licenseByteArray);
        initialize(newLicenseResource);
        // Cleared so that the next checkLatestLicenseInfo call queries the database immediately
        // instead of waiting a minute.
        lastInfoCheckTime = null;
    }

    /**
     * Returns true on the first call after a load, recording the time. After that it returns true
     * only once at least one whole minute has passed. For a last check at 10:00:30, a call at
     * 10:01:20 counts 0 minutes and skips, while one at 10:01:30 counts 1 and checks.
     */
    private boolean lastInfoCheckNeeded() {
        if (lastInfoCheckTime == null) {
            lastInfoCheckTime = LocalTime.now();
            return true;
        }

        LocalTime now = LocalTime.now();
        long minutesSinceLastCheck = ChronoUnit.MINUTES.between(lastInfoCheckTime, now);
        logger.debug("{} minutes since last license info check", minutesSinceLastCheck);
        return minutesSinceLastCheck >= 1;
    }
}
