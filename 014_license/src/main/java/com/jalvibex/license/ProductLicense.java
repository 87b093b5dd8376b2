/*
 * An immutable license for one product: its name, version, expiry instant, license type and
 * ordered string properties.
 */
package com.jalvibex.license;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.Assert;

public final class ProductLicense {

    private final String productName;
    private final String version;
    private final Instant expiryDate;
    private final LicenseType type;

    /**
     * Insertion-ordered and read-only, so the order seen by callers matches the order of the map
     * passed in.
     */
    private final Map<String, String> properties;

    public ProductLicense(String productName, String version, Instant expiryDate, LicenseType type) {
        this(productName, version, expiryDate, type, Collections.emptyMap());
    }

    /**
     * The checks run in this order: type, expiry date, product name, then version. Version must
     * contain non-whitespace text. A null properties map throws a NullPointerException from the
     * LinkedHashMap copy.
     */
    public ProductLicense(String productName, String version, Instant expiryDate, LicenseType type, Map<String, String> properties) {
        Assert.notNull(type, "licenseType must not be null");
        Assert.notNull(expiryDate, "expiryDate must not be null");
        Assert.notNull(productName, "productName must not be null");
        Assert.hasText(version, "version must not be empty");
        this.productName = productName;
        this.version = version;
        this.expiryDate = expiryDate;
        this.type = type;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    /**
     * Package-private, unlike the other getters.
     */
    String getProductName() {
        return productName;
    }

    public String getVersion() {
        return version;
    }

    public Instant getExpiryDate() {
        return expiryDate;
    }

    public LicenseType getType() {
        return type;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
