package com.jalvibex.design.engine.api.management;

import java.util.Collection;
import java.util.Map;

/**
 * Contains information about the results of a tenant setup run.
 */
public interface TenantSetup {

    /**
     * Status when the tenant setup executed and created the entity for the tenant.
     */
    String STATUS_CREATED = "created";

    /**
     * Status when the tenant setup executed and updated the entity for the tenant.
     */
    String STATUS_UPDATED = "updated";

    /**
     * Status when the tenant setup executed and the entity was not modified.
     */
    String STATUS_UNMODIFIED = "unmodified";

    /**
     * This returns one of the STATUS_ constants above.
     */
    String getStatus();

    Collection<String> getCreatedUsers();

    /**
     * Map of user ids to their workspace privileges.
     */
    Map<String, Collection<String>> getUserPrivileges();

    /**
     * Map of group ids to their workspace privileges.
     */
    Map<String, Collection<String>> getGroupPrivileges();

    /**
     * Each workspace has its own status, reported apart from the tenant status.
     */
    Collection<WorkspaceSetup> getWorkspacesSetup();
}
