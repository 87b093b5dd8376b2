/*
 * Turns unsigned license lines into a License by position rather than by key lookup. The general
 * section must start on the very first line with Licensee, Primary Contact and Issue Date in that
 * order, followed by free key/value properties, and the first blank line ends it. Each later blank
 * line closes a product section, whose first four lines must be Product, Version, Expiry Date and
 * Type. Every format problem is reported as a RuntimeException naming the kind of error.
 */
package com.jalvibex.license;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

final class LicenseParser {

    private LicenseParser() {
    }

    static License parse(List<String> licenseContent) {

        return parseLicense(licenseContent);
    }

    private static License parseLicense(List<String> licenseLines) {

        String licensee = null;
        String primaryContact = null;
        Instant issueDate = null;
        Map<String, String> properties = new LinkedHashMap<>();
        List<ProductLicense> productLicenses = new ArrayList<>();
        List<String> productLicenseLines = new ArrayList<>();

        boolean isGeneralInfo = true;
        int lineNumber = 0;
        for (String licenseLine : licenseLines) {
            // Lines are trimmed before the blank check, so a line of only spaces also counts as a
            // separator.
            String line = licenseLine.trim();
            lineNumber++;

            if (!StringUtils.hasText(line)) {
                if (isGeneralInfo) {
                    isGeneralInfo = false;
                    continue;
                }

                // Every blank line after the first closes the product lines gathered so far; for
                // example general lines, a blank, four product lines, a blank and four more give
                // two product licenses, while two blank lines in a row pass an empty list and fail
                // with Product Section incomplete.
                ProductLicense productLicense = parseProductLicense(productLicenseLines);
                productLicenses.add(productLicense);
                productLicenseLines = new ArrayList<>();
                continue;
            }

            if (isGeneralInfo) {
                KeyValuePair keyValuePair = KeyValuePair.from(line);
                String key = keyValuePair.getKey();
                String value = keyValuePair.getValue();

                switch (lineNumber) {
                    case 1:
                        licensee = checkAndGetValue(key, value, LicenseConstants.LICENSEE);
                        break;
                    case 2:
                        primaryContact = checkAndGetValue(key, value, LicenseConstants.PRIMARY_CONTACT);
                        break;
                    case 3:
                        String issueDateString = checkAndGetValue(key, value, LicenseConstants.ISSUE_DATE);
                        issueDate = TimeUtils.parseUtcDateTime(issueDateString, "yyyy-MM-dd");
                        break;
                    default:
                        // Lines from the fourth on become general properties; a repeated key keeps
                        // its last value.
                        properties.put(key, value);
                        break;
                }
                continue;
            }

            productLicenseLines.add(line);
        }

        // Collects the last section when the content does not end with a blank line; when it does,
        // the list is empty and nothing is added.
        if (!productLicenseLines.isEmpty()) {
            ProductLicense productLicense = parseProductLicense(productLicenseLines);
            productLicenses.add(productLicense);
        }

        // Only the three fixed general values are required; properties and the product list may be
        // empty, so content with just those three lines parses.
        if ((licensee != null) && (primaryContact != null) && (issueDate != null)) {
            return new License(licensee, primaryContact, issueDate, properties, productLicenses);

        }

        throw new RuntimeException("Illegal license file format: General Section incomplete");
    }

    private static ProductLicense parseProductLicense(List<String> productLicenseLines) {

        String product = null;
        String version = null;
        Instant expiryDate = null;
        LicenseType licenseType = null;
        Map<String, String> properties = new LinkedHashMap<>();

        int lineNumber = 0;
        for (String line : productLicenseLines) {
            lineNumber++;
            KeyValuePair keyValuePair = KeyValuePair.from(line);
            String key = keyValuePair.getKey();
            String value = keyValuePair.getValue();

            // Here the counter restarts for each section, so positions 1 to 4 are Product,
            // Version, Expiry Date and Type.
            switch (lineNumber) {
                case 1:
                    product = checkAndGetValue(key, value, LicenseConstants.PRODUCT);
                    break;
                case 2:
                    version = checkAndGetValue(key, value, LicenseConstants.VERSION);
                    break;
                case 3:
                    String expiryDateString = checkAndGetValue(key, value, LicenseConstants.EXPIRY_DATE);
                    expiryDate = TimeUtils.parseUtcDateTime(expiryDateString, "yyyy-MM-dd");
                    break;
                case 4:
                    String type = checkAndGetValue(key, value, LicenseConstants.TYPE);
                    // An unknown classifier yields null, which surfaces below as Product Section
                    // incomplete rather than as a type error.
                    licenseType = LicenseType.fromClassifier(type);
                    break;
                default:
                    properties.put(key, value);
                    break;
            }
        }

        if ((product != null) && (version != null) && (expiryDate != null) && (licenseType != null)) {
            return new ProductLicense(product, version, expiryDate, licenseType, properties);
        }

        throw new RuntimeException("Illegal license file format: Product Section incomplete");
    }

    private static String checkAndGetValue(String key, String value, String expectedKey) {
        // Keys are compared exactly after trimming, so a case or spelling difference is reported
        // as wrong order.
        if (key.equals(expectedKey)) {
            return value;
        }

        throw new RuntimeException("Illegal license file format: Incorrect order of entries");
    }

    private final static class KeyValuePair {

        private final String key;
        private final String value;

        private KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        private String getKey() {
            return this.key;
        }

        private String getValue() {
            return this.value;
        }

        private static KeyValuePair from(final String line) {
            // split drops trailing empty strings, so "Type =" has one part and fails, "a = b = c"
            // has three and fails, and "= x" has two and yields an empty key.
            String[] keyValue = line.split("=");
            if (keyValue.length != 2) {
                throw new RuntimeException("Illegal license file format: Unsupported property format '" + line + "'");
            }

            return new KeyValuePair(keyValue[0].trim(), keyValue[1].trim());
        }
    }
}
