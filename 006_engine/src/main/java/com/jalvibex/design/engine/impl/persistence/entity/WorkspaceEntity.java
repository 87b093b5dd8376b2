/*
 * Makes a workspace persistable and revision-tracked by joining Entity, HasRevision and the
 * Workspace API view, with setters for its key, owning tenant, name, description, visibility,
 * shared workspace id, creation and update audit fields and allowed package type.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;

import java.util.Date;

import org.flowable.common.engine.impl.db.HasRevision;
import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface WorkspaceEntity extends Entity, HasRevision, Workspace {

	void setKey(String key);

	void setTenantId(String tenantId);

	@Override
	void setName(String name);

	void setDescription(String description);

	void setVisibility(String visibility);

	void setSharedWorkspaceId(String sharedWorkspaceId);

	void setCreatedAt(Date createdAt);

	void setCreatedBy(String createdBy);

	void setUpdatedAt(Date updatedAt);

	void setUpdatedBy(String updatedBy);

	void setAllowedPackageType(PackageType allowedPackageType);
	
}
