/*
 * Lists the products that license checks can be run against. Each constant pairs a product name,
 * taken from a ProductType classifier, with a version string. Callers pass one constant to the
 * license check, as the tenant endpoints do with DESIGN.
 */
package com.jalvibex.design.rest.service.api.license;

import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.ProductType;

public enum DesignFlowableProduct implements FlowableProduct {

    /**
     * All seven constants use the same version string, "3". Each name comes from the matching
     * ProductType, so it follows whatever that classifier returns.
     */
    DESIGN(ProductType.FLOWABLE_DESIGN.getClassifier(), "3"),
    PLATFORM(ProductType.FLOWABLE_PLATFORM.getClassifier(), "3"),
    SALESFORCE(ProductType.SALESFORCE_CONNECTOR.getClassifier(), "3"),
    SHAREPOINT(ProductType.SHAREPOINT_CONNECTOR.getClassifier(), "3"),
    ABBY(ProductType.ABBY_CONNECTOR.getClassifier(), "3"),
    AI_CONNECTOR(ProductType.AI_CONNECTOR.getClassifier(), "3"),
    POWER_AUTOMATE(ProductType.POWER_AUTOMATE_CONNECTOR.getClassifier(), "3");

    private final String productName;
    private final String productVersion;

    DesignFlowableProduct(String productName, String productVersion) {
        this.productName = productName;
        this.productVersion = productVersion;
    }

    @Override
    public String getProductName() {
        return productName;
    }

    @Override
    public String getProductVersion() {
        return productVersion;
    }

}
