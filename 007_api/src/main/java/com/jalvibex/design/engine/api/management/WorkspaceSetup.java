package com.jalvibex.design.engine.api.management;

/**
 * Contains information about a workspace setup entry.
 */
public interface WorkspaceSetup {

    String getKey();

    /**
     * The status says what the setup run did to the workspace named by getKey.
     */
    String getStatus();
}
