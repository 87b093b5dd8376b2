/*
 * Renders a License as "key = value" lines in the layout LicenseParser reads back: the three
 * general entries, the general properties, then for each product a blank separator line, four
 * fixed entries and that product's properties.
 */
package com.jalvibex.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LicenseGenerator {

    private LicenseGenerator() {
    }

    static List<String> generate(License license) {

        List<String> licenseContent = new ArrayList<>();

        // general section
        licenseContent.add(String.format("%s = %s", LicenseConstants.LICENSEE, license.getLicensee()));
        licenseContent.add(String.format("%s = %s", LicenseConstants.PRIMARY_CONTACT, license.getPrimaryContact()));
        // The parser reads this value with the pattern yyyy-MM-dd, so the text produced here must
        // match that pattern for the content to be read back.
        licenseContent.add(String.format("%s = %s", LicenseConstants.ISSUE_DATE, TimeUtils.formatUtcDate(license.getIssueDate())));

        Map<String, String> properties = license.getProperties();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            // Properties follow the fixed entries in map order; the parser splits each line on '='
            // and needs exactly two parts, so a key or value containing '=', or an empty value,
            // cannot be read back.
            licenseContent.add(String.format("%s = %s", entry.getKey(), entry.getValue()));
        }

        // product sections
        List<ProductLicense> productLicenses = license.getProductLicenses();
        for (ProductLicense productLicense : productLicenses) {
            // The parser treats the first blank line as the end of the general section and every
            // later one as the end of a product section, so each product needs exactly one blank
            // line before it.
            licenseContent.add("");

            licenseContent.add(String.format("%s = %s", LicenseConstants.PRODUCT, productLicense.getProductName()));
            licenseContent.add(String.format("%s = %s", LicenseConstants.VERSION, productLicense.getVersion()));
            licenseContent.add(String.format("%s = %s", LicenseConstants.EXPIRY_DATE, TimeUtils.formatUtcDate(productLicense.getExpiryDate())));
            // Writes the classifier text, for example "Production License", which
            // LicenseType.fromClassifier maps back to the constant.
            licenseContent.add(String.format("%s = %s", LicenseConstants.TYPE, productLicense.getType().getClassifier()));

            Map<String, String> prodProperties = productLicense.getProperties();
            for (Map.Entry<String, String> entry : prodProperties.entrySet()) {
                licenseContent.add(String.format("%s = %s", entry.getKey(), entry.getValue()));
            }
        }

        return licenseContent;
    }

}
