package com.jalvibex.license.db;

/**
 * One NAME_/VALUE_ row of FLW_LIC_PROPERTY, such as the licence schema version.
 */
public class LicensePropertyEntity {

    private final String name;
    private final String value;

    public LicensePropertyEntity(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
