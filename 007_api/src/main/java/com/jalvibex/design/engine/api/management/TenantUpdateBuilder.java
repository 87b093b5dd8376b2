/*
 * Chained setters that change a tenant's name and description; save() returns the tenant.
 */
package com.jalvibex.design.engine.api.management;

public interface TenantUpdateBuilder {

    TenantUpdateBuilder name(String name);

    TenantUpdateBuilder description(String description);

    Tenant save();

}
