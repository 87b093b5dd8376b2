/*
 * Immutable license made of a licensee, contact, issue date, free-form properties and a list of
 * product licenses. validate picks the product license that fits a LicenseContext and throws a
 * LicenseInvalidException when none fits, or a LicenseExpiredException carrying the match when it
 * has expired. A match needs the same product name, a requested version that starts with the
 * license version, and license properties that include every property of the context. The message
 * builders format dates as UTC and name the primary contact.
 */
package com.jalvibex.license;

import com.jalvibex.license.exception.LicenseExpiredException;
import com.jalvibex.license.exception.LicenseInvalidException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.util.Assert;

/**
 * Class representing an Flowable license.
 */
public final class License {

    private final String licensee; // Customer name to which the license is issued to.
    private final String primaryContact; // Contact functional or e-mail

    private final Instant issueDate;

    /**
     * Top-level entitlements, read by the license service through their labels.
     */
    private final Map<String, String> properties;

    /**
     * Searched by validate and by the license service's exact name and version lookups.
     */
    private final List<ProductLicense> productLicenses;

    public License(
        final String licensee,
        final String primaryContact,
        final List<ProductLicense> productLicenses
    ) {
        // Uses an empty property map; issueDate becomes the current time through the next
        // constructor.
        this(licensee, primaryContact, Collections.emptyMap(), productLicenses);
    }

    public License(
        final String licensee,
        final String primaryContact,
        final Map<String, String> properties,
        final List<ProductLicense> productLicenses
    ) {
        // The issue date is the moment of construction, not a value read from the license.
        this(licensee, primaryContact, Instant.now(), properties, productLicenses);
    }

    public License(
        final String licensee,
        final String primaryContact,
        final Instant issueDate,
        final Map<String, String> properties,
        final List<ProductLicense> productLicenses
    ) {
        // primaryContact may be null; a null properties map or product list fails with
        // NullPointerException while it is copied below.
        Assert.notNull(licensee, "licensee must not be null");
        Assert.notNull(issueDate, "issueDate must not be null");

        this.licensee = licensee;
        this.primaryContact = primaryContact;
        this.issueDate = issueDate;
        // Defensive copies: later changes to the caller's map or list do not reach this license,
        // and the returned views reject modification; LinkedHashMap keeps the caller's key order.
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        this.productLicenses = Collections.unmodifiableList(new ArrayList<>(productLicenses));
    }

    String getLicensee() {
        return licensee;
    }

    String getPrimaryContact() {
        return primaryContact;
    }

    Instant getIssueDate() {
        return issueDate;
    }

    Map<String, String> getProperties() {
        return properties;
    }

    List<ProductLicense> getProductLicenses() {
        return productLicenses;
    }

    ProductLicense validate(LicenseContext context) throws LicenseInvalidException {
        // findAny means that when several product licenses match, which one is checked for expiry
        // is not fixed.
        Optional<ProductLicense> licenseMatchesProductAndModule = getProductLicenses().stream().filter(license -> isMatchingLicense(context, license)).findAny();

        if (!licenseMatchesProductAndModule.isPresent()) {
            throw new LicenseInvalidException(createMessageForNonMatchingLicense(context));
        }

        ProductLicense productLicense = licenseMatchesProductAndModule.get();

        // Expired only when the expiry instant is strictly before now; a license expiring exactly
        // now still passes.
        if (productLicense.getExpiryDate()
            .compareTo(Instant.now()) < 0) {

            // The exception carries the matched license so callers can report its type and expiry
            // date.
            throw new LicenseExpiredException(createMessageForExpiredLicense(productLicense), productLicense);
        }

        return productLicense;
    }

    /**
     * Example: license version "6" matches a requested "6.2" through the prefix test, but "6.2"
     * does not match a requested "6"; a context with no properties matches on name and version
     * alone.
     */
    private boolean isMatchingLicense(LicenseContext context, ProductLicense productLicense) {
        return productLicense.getProductName()
            .equals(context.getProductName()) && context.getVersion().startsWith(productLicense.getVersion()) && productLicense.getProperties()
            .entrySet()
            .containsAll(context.getProperties().entrySet());
    }

    private String createMessageForNonMatchingLicense(LicenseContext context) {
        return String.format("No valid Flowable license found for <%s>. Please notify your primary contact %s.", context.getProductName(), getPrimaryContact());
    }

    private String createMessageForExpiredLicense(ProductLicense license) {
        return String.format(
            "Current Flowable %s for <%s> has expired on %s. Please notify your primary contact %s.",
            license.getType().getClassifier(),
            license.getProductName(),
            TimeUtils.formatUtcDate(license.getExpiryDate()),
            getPrimaryContact()
        );
    }

    /**
     * Message for a valid product license, naming the licensee and the UTC expiry date.
     */
    String createDefaultMessageForValidProductLicense(ProductLicense license) {
        StringBuilder message = new StringBuilder();
        message.append(String.format("Found valid Flowable %s for <%s> issued to <%s>", license.getType().getClassifier(), license.getProductName(), getLicensee()));
        message.append(String.format(". License will expire on %s.", TimeUtils.formatUtcDate(license.getExpiryDate())));
        return message.toString();
    }

    /**
     * Like the valid message, but reports the past expiry and asks the user to notify the primary
     * contact.
     */
    String createDefaultMessageForExpiredProductLicense(ProductLicense license) {
        StringBuilder message = new StringBuilder();
        message.append(String.format("Found expired Flowable %s for <%s> issued to <%s>", license.getType().getClassifier(), license.getProductName(), getLicensee()));
        message.append(String.format(". License has expired on %s. Please notify your primary contact %s.", TimeUtils.formatUtcDate(license.getExpiryDate()), getPrimaryContact()));
        return message.toString();
    }
}
