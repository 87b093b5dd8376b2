/*
 * Read-only link from a user or group to a typed scope.
 */
package com.jalvibex.design.engine.api.management;

public interface DesignIdentityLink {

    String getType();

    String getUserId();

    String getGroupId();

    String getScopeId();

    String getScopeType();
}
