/*
 * Response body describing one workspace, held as a plain bean whose setters store each given
 * object as is, collections included. It carries identity and tenant, visibility and allowed
 * package type, audit values, a linked shared workspace, state values and permission strings. The
 * nested SharedWorkspace holds only the id, key and name of the linked workspace.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.PackageType;

import java.time.Instant;
import java.util.Collection;

public class WorkspaceResponse {

    protected String id;
    protected String key;
    protected String tenantId;
    protected String name;
    protected String description;
    protected String visibility;
    protected PackageType allowedPackageType;
    /**
     * createdAt and updatedAt are Instants on the UTC timeline. createdBy and updatedBy are plain
     * strings, and no setter keeps these pairs in step.
     */
    protected Instant createdAt;
    protected String createdBy;
    protected Instant updatedAt;
    protected String updatedBy;
    /**
     * A nested object rather than a bare id, so the id, key and name of the shared workspace
     * arrive in the same response. It is null unless set.
     */
    protected SharedWorkspace sharedWorkspace;
    /**
     * Being a collection, this field can report several WorkspaceState values at once. Their order
     * is that of the Collection passed to setState.
     */
    protected Collection<WorkspaceState> state;
    /**
     * Permissions are plain strings; this class defines no fixed set of values for them.
     */
    protected Collection<String> permissions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public PackageType getAllowedPackageType() {
        return allowedPackageType;
    }

    public void setAllowedPackageType(PackageType allowedPackageType) {
        this.allowedPackageType = allowedPackageType;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Instant getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Instant updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public SharedWorkspace getSharedWorkspace() {
        return sharedWorkspace;
    }

    public void setSharedWorkspace(SharedWorkspace sharedWorkspace) {
        this.sharedWorkspace = sharedWorkspace;
    }

    public Collection<WorkspaceState> getState() {
        return state;
    }

    public void setState(Collection<WorkspaceState> state) {
        this.state = state;
    }

    public Collection<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Collection<String> permissions) {
        this.permissions = permissions;
    }

    /**
     * The shared workspace whose models this workspace can use.
     */
    public static class SharedWorkspace {

        /**
         * These three fields mirror the id, key and name of the outer response, but describe the
         * shared workspace.
         */
        protected String id;
        protected String key;
        protected String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
