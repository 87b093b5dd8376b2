/*
 * License kinds, each tied to the classifier text written to and read from a product section's
 * Type line.
 */
package com.jalvibex.license;

public enum LicenseType {

    PRODUCTION_LICENSE("Production License"),
    DEVELOPMENT_LICENSE("Development License"),
    EXPERIMENTAL_LICENSE("Experimental License"),
    TRIAL_LICENSE("Trial License");

    private final String classifier;

    LicenseType(String classifier) {
        this.classifier = classifier;
    }

    /**
     * Package-private; LicenseGenerator writes this text to the Type line.
     */
    String getClassifier() {
        return classifier;
    }

    /**
     * Exact, case-sensitive match over all constants; unknown text or null returns null, which the
     * parser reports as an incomplete product section.
     */
    public static LicenseType fromClassifier(String classifier) {
        LicenseType[] licenseTypes = LicenseType.values();
        for (LicenseType licenseType : licenseTypes) {
            if (licenseType.classifier.equals(classifier)) {
                return licenseType;
            }
        }

        return null;
    }

}
