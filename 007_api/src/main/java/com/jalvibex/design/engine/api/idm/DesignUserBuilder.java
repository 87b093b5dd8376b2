/*
 * Fluent builder for a new user; setters return the builder, and save stores the user and returns
 * it.
 */
package com.jalvibex.design.engine.api.idm;

public interface DesignUserBuilder {

	DesignUserBuilder tenantId(String tenantId);

	DesignUserBuilder firstName(String firstName);

	DesignUserBuilder lastName(String lastName);

	DesignUserBuilder displayName(String displayName);

	DesignUserBuilder password(String password);

	/**
	 * The service already takes an email when creating this builder, so calling this sets it a
	 * second time.
	 */
	DesignUserBuilder email(String email);

	DesignUser save();
}
