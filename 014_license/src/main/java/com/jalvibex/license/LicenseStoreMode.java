/*
 * Two storage modes whose toString returns DATABASE for DB and FILE for FILE instead of the
 * constant name.
 */
package com.jalvibex.license;

public enum LicenseStoreMode {

    DB("DATABASE"),
    FILE("FILE");

    private String mode;

    LicenseStoreMode(String mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return this.mode;
    }

}
