/*
 * Read view of a user: names, password, email and tenant.
 */
package com.jalvibex.design.engine.api.idm;

public interface DesignUser {

	String getId();

	String getFirstName();

	String getLastName();

	String getDisplayName();

	String getPassword();

	String getEmail();

	String getTenantId();
}
