/*
 * Read view of a stored package revision: its key, description, creator and creation time, the
 * exported bytes, and the package and workspace it belongs to, scoped by tenant.
 */
package com.jalvibex.design.engine.api.history;

import com.jalvibex.design.engine.api.PackageType;

import java.util.Date;

public interface PackageRevision {
	String getId();

    String getKey();

    String getDescription();

    Date getCreated();

    String getCreatedBy();

    byte[] getExportBytes();

    String getPackageId();

    String getPackageKey();
    
    PackageType getPackageType();

    String getPackageName();

    String getTenantId();

    String getWorkspaceId();

    String getWorkspaceKey();
}
