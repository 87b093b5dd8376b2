/*
 * Loads a license from a resource in three steps: read the signed lines, check their signature
 * while stripping the boundary and signature lines, then parse the remaining content into a
 * License. Unless suppressed, the verified content is printed between boundary lines to standard
 * output, not to the logger.
 */
package com.jalvibex.license;

import com.jalvibex.license.exception.LicenseInvalidException;

import java.io.IOException;
import java.security.KeyPair;
import java.security.Signature;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

final class LicenseReader {

    private LicenseReader() {

    }

    static License readLicense(final Resource licenseResource) throws LicenseInvalidException, IOException {
        // Uses the key pair and Signature from LicenseUtils, with printing enabled.
        return readLicense(licenseResource, LicenseUtils.createKeyPair(), LicenseUtils.createSignature(), false);
    }

    static License readLicense(final Resource licenseResource, boolean suppressLogging) throws LicenseInvalidException, IOException {
        return readLicense(licenseResource, LicenseUtils.createKeyPair(), LicenseUtils.createSignature(), suppressLogging);
    }

    static License readLicense(final Resource licenseResource, final KeyPair keyPair, final Signature signature, boolean suppressLogging) throws LicenseInvalidException, IOException {
        List<String> signedLicenseContent = LicenseUtils.readLines(licenseResource);
        // Verification runs before parsing, so a signature mismatch is reported as
        // LicenseInvalidException before any format error can occur.
        List<String> licenseContent = LicenseSigner.verify(signedLicenseContent, keyPair, signature);
        License license = LicenseParser.parse(licenseContent);

        if (!suppressLogging) {
            String licenseContentString = StringUtils.collectionToDelimitedString(licenseContent, "\n");
            System.out.println(String.format("%s\n%s\n%s", LicenseConstants.BOUNDARY_LINE, licenseContentString, LicenseConstants.BOUNDARY_LINE));
        }

        return license;
    }
}
