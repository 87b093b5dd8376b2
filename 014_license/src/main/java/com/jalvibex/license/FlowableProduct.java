/*
 * Names a product by name and version string; the license service uses this pair as a cache key
 * and to match product licenses.
 */
package com.jalvibex.license;

public interface FlowableProduct {

    String getProductName();

    String getProductVersion();

}
