/*
 * Read view of a count grouped by scope type and scope sub-type, matching the tags carried by
 * InstanceCount.
 */
package com.jalvibex.license;

public interface InstanceCountByScopeTypeAndScopeSubType {

    String getScopeType();
    String getScopeSubType();
    long getCount();

}
