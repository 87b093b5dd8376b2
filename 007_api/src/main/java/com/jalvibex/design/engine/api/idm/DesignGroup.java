/*
 * Read view of a group: id, key, display name, tenant and type.
 */
package com.jalvibex.design.engine.api.idm;

public interface DesignGroup {

	String getId();

	String getKey();
	
	String getName();

	String getTenantId();
	
	String getType();
}
