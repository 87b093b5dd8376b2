/*
 * Writable model tag adding name and tenant setters, and a relation count that tenant-wide lookups
 * with relation counts return filled.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.ModelTag;

import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface ModelTagEntity extends ModelTag, Entity {

    @Override
    void setName(String name);

    void setTenantId(String tenantId);

    Long getRelationCount();

    void setRelationCount(Long relationCount);
}
