/*
 * Maps each product constant to a display classifier and looks a constant up by that classifier.
 */
package com.jalvibex.license;

public enum ProductType {

    FLOWABLE_ORCHESTRATE("Flowable Orchestrate"),
    FLOWABLE_DESIGN("Flowable Design"),
    FLOWABLE_PLATFORM("Flowable Platform"),
    FLOWABLE_WORK("Flowable Work"),
    FLOWABLE_ENGAGE("Flowable Engage"),
    FLOWABLE_ADMIN("Flowable Admin"),
    FLOWABLE_INSPECT("Flowable Inspect"),

    ABBY_CONNECTOR("ABBY Connector"),
    AI_CONNECTOR("AI Connector"),
    SALESFORCE_CONNECTOR("Salesforce Connector"),
    SHAREPOINT_CONNECTOR("Sharepoint Connector"),
    POWER_AUTOMATE_CONNECTOR("Power Automate Connector");

    private final String classifier;

    ProductType(String classifier) {
        this.classifier = classifier;
    }

    public String getClassifier() {
        return classifier;
    }

    /**
     * Scans the constants in declaration order and compares classifiers exactly, with case
     * counting. It returns null when none match, including for null input.
     */
    public static ProductType fromClassifier(String classifier) {
        ProductType[] productTypes = ProductType.values();
        for (ProductType productType : productTypes) {
            if (productType.classifier.equals(classifier)) {
                return productType;
            }
        }
        return null;
    }
}
