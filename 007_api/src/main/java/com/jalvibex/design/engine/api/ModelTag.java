/*
 * Tenant-scoped tag with a mutable name, tied to models by ModelTagRelation.
 */
package com.jalvibex.design.engine.api;

public interface ModelTag {

    String getId();

    String getName();

    void setName(String name);

    String getTenantId();

}
