/*
 * Fluent builder for a token; each setter returns the builder, and save persists it and returns
 * the stored token.
 */
package com.jalvibex.design.engine.api.idm;

public interface DesignTokenBuilder {

	DesignTokenBuilder tokenId(String tokenId);

	DesignTokenBuilder tokenValue(String tokenValue);
	
	DesignTokenBuilder ipAddress(String ipAddress);

	DesignTokenBuilder userAgent(String userAgent);

	DesignTokenBuilder userId(String userId);

	DesignTokenBuilder tokenData(String tokenData);
	
	DesignToken save();
}
