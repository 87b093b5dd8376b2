/*
 * Builder for changing an existing user's names and email; save applies the changes and returns
 * the user.
 */
package com.jalvibex.design.engine.api.idm;

public interface DesignUserUpdateBuilder {

	DesignUserUpdateBuilder firstName(String firstName);

	DesignUserUpdateBuilder lastName(String lastName);

	DesignUserUpdateBuilder displayName(String displayName);

	DesignUserUpdateBuilder email(String email);

	/**
	 * No password setter exists here; password changes go through the identity service.
	 */
	DesignUser save();
}
