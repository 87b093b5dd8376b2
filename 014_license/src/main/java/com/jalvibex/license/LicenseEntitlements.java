/*
 * Declares a public interface with no members.
 */
package com.jalvibex.license;

public interface LicenseEntitlements {

}
