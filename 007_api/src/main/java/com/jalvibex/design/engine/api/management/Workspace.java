/*
 * Read-only workspace record with its tenant, key, visibility, shared-workspace link, audit fields
 * and allowed package type. Visibility is a plain String compared against the WorkspaceVisibility
 * constants.
 */
package com.jalvibex.design.engine.api.management;

import com.jalvibex.design.engine.api.PackageType;

import java.util.Date;

public interface Workspace {

    String getId();

    String getKey();

    String getTenantId();

    String getName();

    void setName(String name);

    String getDescription();

    String getVisibility();

    /**
     * Calls equals on the constant, so a null visibility gives false instead of throwing.
     */
    default boolean isPublic() {
        return WorkspaceVisibility.PUBLIC.equals(this.getVisibility());
    }

    /**
     * Any visibility other than the two constants makes both isPublic and isPrivate false.
     */
    default boolean isPrivate() {
        return WorkspaceVisibility.PRIVATE.equals(this.getVisibility());
    }

    String getSharedWorkspaceId();

    Date getCreatedAt();

    String getCreatedBy();

    Date getUpdatedAt();

    String getUpdatedBy();

    PackageType getAllowedPackageType();

}
