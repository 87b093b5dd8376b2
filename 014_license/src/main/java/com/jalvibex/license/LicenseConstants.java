/*
 * Shared key names and the boundary line used by the license generator, parser, signer and reader;
 * the parser requires the three General keys first, and the four Product keys first in each
 * product section, in the order declared here.
 */
package com.jalvibex.license;

final class LicenseConstants {

    // commons
    static final String BOUNDARY_LINE = "======= flowable - license =======";

    // general section
    static final String LICENSEE = "Licensee"; // < General

    static final String PRIMARY_CONTACT = "Primary Contact"; // < General
    static final String ISSUE_DATE = "Issue Date"; // < General

    // product section
    static final String PRODUCT = "Product"; // < Product

    static final String VERSION = "Version"; // < Product
    static final String EXPIRY_DATE = "Expiry Date"; // < Product
    static final String TYPE = "Type"; // < Product

    static final String LICENSEE_FLOWABLE_DEV_TEAM = "flowable - development team";

    private LicenseConstants() {
    }
}
