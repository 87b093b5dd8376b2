/*
 * Describes one workspace of a tenant setup by key, with a name, a description, a visibility
 * string and two Permissions entries for admin and design access. Permissions lists user ids and
 * group ids. Either collection, or a whole Permissions entry, is null when never filled.
 */
package com.jalvibex.design.engine.impl.setup;

import java.util.Collection;

/**
 * A workspace within a tenant setup document, with the users and groups given admin or design
 * access to it.
 */
public class WorkspaceSetupDocument {

    protected String key;
    protected String name;
    protected String description;
    protected String visibility;
    protected Permissions adminPermissions;
    protected Permissions designPermissions;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVisibility() {
        return visibility;
    }

    public Permissions getAdminPermissions() {
        return adminPermissions;
    }

    public Permissions getDesignPermissions() {
        return designPermissions;
    }

    /**
     * TenantSetupDocument also uses this type for the tenant's own admin permissions, so a change
     * here affects both documents.
     */
    public static class Permissions {

        protected Collection<String> users;
        protected Collection<String> groups;

        public Collection<String> getUsers() {
            return users;
        }

        public Collection<String> getGroups() {
            return groups;
        }
    }
}
