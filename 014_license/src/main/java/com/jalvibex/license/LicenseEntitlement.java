/*
 * Fixed set of countable entitlements, each with a display label and a value type; all four use
 * the type "number".
 */
package com.jalvibex.license;

public enum LicenseEntitlement {

    MAX_USERS("Max users", "number"),
    MAX_APPS("Max apps", "number"),
    DESIGN_MAX_USERS("Design max users", "number"),
    DESIGN_MAX_APPS("Design max apps", "number");

    private final String label;
    private final String type;

    LicenseEntitlement(String label, String type) {
        this.label = label;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    /**
     * Scans the constants in declaration order and returns the one whose label equals the argument
     * exactly, so "Max users" gives MAX_USERS while "max users" or null gives null.
     */
    public static LicenseEntitlement fromLabel(String label) {
        LicenseEntitlement[] licenseEntitlements = LicenseEntitlement.values();
        for (LicenseEntitlement licenseEntitlement : licenseEntitlements) {
            if (licenseEntitlement.label.equals(label)) {
                return licenseEntitlement;
            }
        }
        return null;
    }

}
