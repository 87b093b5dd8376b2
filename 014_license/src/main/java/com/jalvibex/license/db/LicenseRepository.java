/*
 * Declares lookups, inserts and deletes for stored license entities, with WithResource lookups
 * alongside the plain ones. In LicenseRepositoryImpl the int results are affected-row counts.
 */
package com.jalvibex.license.db;

import java.util.List;

public interface LicenseRepository {
    LicenseEntity findById(String id);

    LicenseEntity findByIdWithResource(String id);

    List<LicenseEntity> findAll();

    List<LicenseEntity> findAllWithResource();

    int addLicense(LicenseEntity licenseEntity);

    int removeLicense(String id);

    int removeAll();
}
