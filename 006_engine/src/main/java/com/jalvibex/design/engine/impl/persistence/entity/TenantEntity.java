/*
 * Makes a tenant persistable and revision-tracked by joining Entity, HasRevision and the Tenant
 * API view, with setters for name, description and creation time.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.management.Tenant;

import java.util.Date;

import org.flowable.common.engine.impl.db.HasRevision;
import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface TenantEntity extends Entity, HasRevision, Tenant {

	@Override
	void setName(String name);

	void setDescription(String description);

	void setCreatedAt(Date createdAt);

}
