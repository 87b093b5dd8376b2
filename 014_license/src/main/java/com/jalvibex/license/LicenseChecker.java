package com.jalvibex.license;

import com.jalvibex.license.exception.FlowableLicenseStoreInvalidException;
import com.jalvibex.license.exception.LicenseExpiredException;
import com.jalvibex.license.exception.LicenseInvalidException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Reads and validates Flowable license.
 */
public final class LicenseChecker {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseChecker.class);

    private final License license;

    /**
     * Any failure while reading, verifying or parsing the license, errors included, is logged and
     * rethrown as FlowableLicenseStoreInvalidException, so a checker never exists without a loaded
     * license.
     */
    public LicenseChecker(Resource licenseResource) {
        try {
            this.license = LicenseReader.readLicense(licenseResource);
        } catch (Throwable e) {
            LOG.error("Loading license file failed", e);
            throw new FlowableLicenseStoreInvalidException("Loading license file failed", e);
        }
    }

    /**
     * Returns the license specified during LicenseChecker creation.
     */
    public License getLicense() {
        return this.license;
    }

    /**
     * indicates if the license contains a valid product license for the given context
     */
    public boolean isValid(final LicenseContext context) {
        // Runs with logging suppressed. A LicenseInvalidException becomes false instead of
        // propagating; a null product license also gives false.
        try {
            return (checkInternal(context, true) != null);
        } catch (LicenseInvalidException ex) {
            return false;
        }
    }

    /**
     * returns the product license information for the given context (e.g. name of the product)
     */
    public ProductLicense check(final LicenseContext context, boolean suppressLogging) throws LicenseInvalidException {
        return checkInternal(context, suppressLogging);
    }

    /**
     * returns the product license information for the given context (e.g. name of the product)
     */
    public ProductLicense check(final LicenseContext context) throws LicenseInvalidException {
        return checkInternal(context);
    }

    /**
     * returns the default message for a valid product license for the given context, or null if there is none
     */
    public String checkAndReturnLicenseSummary(final LicenseContext context) {
        // Returns null both when validation throws a LicenseInvalidException and when validate
        // returns no product license.
        String result = null;
        ProductLicense productLicense = null;
        try {
            productLicense = checkInternal(context);
            if (productLicense != null) {
                result = license.createDefaultMessageForValidProductLicense(productLicense);
            }
        } catch (LicenseInvalidException e) {
            // nothing to do
        }
        return result;
    }

    private ProductLicense checkInternal(final LicenseContext context) throws LicenseInvalidException {
        return checkInternal(context, false);
    }

    /**
     * Expired licenses get the default expiry message logged before being rethrown; any other
     * failure logs only its message. With suppressLogging nothing is logged, but the exception is
     * still thrown.
     */
    private ProductLicense checkInternal(final LicenseContext context, boolean suppressLogging) throws LicenseInvalidException {
        try {
            return license.validate(context);
        } catch (LicenseExpiredException ex) {
            ProductLicense productLicense = ex.getProductLicense();
            if (!productLicense.getType().equals(LicenseType.PRODUCTION_LICENSE) && !suppressLogging) {
                LOG.debug("License verification failed", ex.getMessage());
            }
            if (!suppressLogging) {
                LOG.info(license.createDefaultMessageForExpiredProductLicense(productLicense));
            }

            // Rethrown unchanged so callers can still tell an expiry from other failures.
            throw ex;
        } catch (Throwable ex) {
            if (!suppressLogging) {
                LOG.info(ex.getMessage());
            }
            throw ex;
        }
    }
}
