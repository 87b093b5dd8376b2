/*
 * Keeps at most one license in the repository. Storing deletes every existing row, then inserts
 * the new one with an id from LicenseEntityIdGenerator and the current time. The two getters read
 * that single row, without or with its bytes, and turn an empty table or several rows into
 * exceptions. LicenseDBCheckService relies on those exceptions when loading or polling.
 */
package com.jalvibex.license.db;

import com.jalvibex.license.exception.FlowableLicenseStoreInvalidException;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.core.io.Resource;
import org.springframework.dao.EmptyResultDataAccessException;

public class LicenseStoreServiceImpl implements LicenseStoreService {

    private final LicenseRepository licenseRepository;
    private final LicenseEntityIdGenerator idGenerator;

    public LicenseStoreServiceImpl(LicenseRepository licenseRepository, LicenseEntityIdGenerator idGenerator) {
        this.licenseRepository = licenseRepository;
        this.idGenerator = idGenerator;
    }

    @Override
    public LicenseEntity storeLicenseResource(Resource resource) {
        if (resource == null) {
            throw new IllegalArgumentException("A license resource must be provided");
        }

        final byte[] licenseResourceData;
        try {
            // A read failure surfaces as an unchecked exception with a fixed message.
            licenseResourceData = resource.getContentAsByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Could not read license data");
        }

        return storeLicense(licenseResourceData);
    }

    @Override
    public LicenseEntity storeLicense(byte[] resource) {
        // Rejects null and zero-length arrays, so a stored license always has at least one byte.
        if (resource == null || resource.length < 1) {
            throw new IllegalArgumentException("A license resource must be provided");
        }

        LicenseEntity newLicense = new LicenseEntity(
                idGenerator.getNextId(),
                resource,
                new Date());

        // Deleting first keeps the table at one row, which both getters require. Reversing the
        // order would leave two rows and make them throw.
        licenseRepository.removeAll();
        licenseRepository.addLicense(newLicense);

        return newLicense;
    }

    @Override
    public LicenseEntity getLicenseInfo() {
        try {
            List<LicenseEntity> list = licenseRepository.findAll();
            // Zero rows raise FlowableObjectNotFoundException, which LicenseDBCheckService treats
            // as no license. More than one row raises FlowableLicenseStoreInvalidException. The
            // returned entity has no resource bytes.
            if (list.size() == 0) {
                throw new FlowableObjectNotFoundException("no Flowable license found in database");
            }
            if (list.size() > 1) {
                throw new FlowableLicenseStoreInvalidException("multiple licenses found in database");
            }
            LicenseEntity license = list.get(0);

            return license;
        } catch (EmptyResultDataAccessException erdae) {
            // Maps an EmptyResultDataAccessException from the repository to the same not-found
            // exception as an empty list.
            throw new FlowableObjectNotFoundException("no Flowable licenses found in database");
        }
    }

    @Override
    public LicenseEntity getLicenseWithResource() {
        try {
            List<LicenseEntity> list = licenseRepository.findAllWithResource();
            if (list.size() == 0) {
                throw new FlowableObjectNotFoundException("no Flowable license found in database");
            }
            if (list.size() > 1) {
                throw new FlowableLicenseStoreInvalidException("multiple licenses found in database");
            }
            LicenseEntity license = list.get(0);

            return license;
        } catch (EmptyResultDataAccessException erdae) {
            throw new FlowableObjectNotFoundException("no Flowable license found in database");
        }
    }

    @Override
    public void removeLicense() {
        licenseRepository.removeAll();
    }
}
