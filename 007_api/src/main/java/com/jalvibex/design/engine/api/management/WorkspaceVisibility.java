/*
 * The two visibility values that the Workspace checks compare against.
 */
package com.jalvibex.design.engine.api.management;

public interface WorkspaceVisibility {

    String PUBLIC = "public";
    String PRIVATE = "private";
}
