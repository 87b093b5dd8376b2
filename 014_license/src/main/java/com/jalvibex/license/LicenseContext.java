/*
 * Immutable value describing what a license is checked against: a product name, a version and
 * extra string properties. Equality and hash code cover all three fields, so two contexts built
 * from equal inputs are interchangeable as map keys.
 */
package com.jalvibex.license;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.Assert;

public final class LicenseContext {

    private final String productName;
    private final String version;
    private final Map<String, String> properties;

    public LicenseContext(String productName, String version) {
        this(productName, version, Collections.<String, String> emptyMap());
    }

    public LicenseContext(String productName, String version, Map<String, String> properties) {
        // Both names are rejected when null, which lets equals and hashCode dereference them
        // without checks; properties is not checked here, and a null map fails in the
        // LinkedHashMap copy below.
        Assert.notNull(productName, "productName must not be null");
        Assert.notNull(version, "version must not be null");

        this.productName = productName;
        this.version = version;
        // Copying keeps the caller's key order and detaches the context from later changes to the
        // passed map, while the wrapper blocks changes through getProperties.
        this.properties = Collections.<String, String> unmodifiableMap(new LinkedHashMap<String, String>(properties));
    }

    public String getProductName() {
        return this.productName;
    }

    public String getVersion() {
        return this.version;
    }

    public Map<String, String> getProperties() {
        return this.properties;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        LicenseContext that = (LicenseContext) other;
        return this.productName.equals(that.productName) && this.version.equals(that.version) && this.properties.equals(that.properties);

    }

    @Override
    public int hashCode() {
        int result = this.productName.hashCode();
        result = 31 * result + this.version.hashCode();
        result = 31 * result + this.properties.hashCode();
        return result;
    }

}
