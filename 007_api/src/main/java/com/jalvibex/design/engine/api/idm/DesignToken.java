/*
 * Read view of a saved token with value, date, client address, agent, user and data.
 */
package com.jalvibex.design.engine.api.idm;

import java.util.Date;

public interface DesignToken {

	String getId();

	String getTokenValue();
	
	Date getTokenDate();

	String getIpAddress();

	String getUserAgent();

	String getUserId();

	String getTokenData();
}
