/*
 * Chained setters for a new tenant's name and description, ended by save().
 */
package com.jalvibex.design.engine.api.management;

public interface TenantBuilder {

    TenantBuilder name(String name);

    TenantBuilder description(String description);

    Tenant save();

}
