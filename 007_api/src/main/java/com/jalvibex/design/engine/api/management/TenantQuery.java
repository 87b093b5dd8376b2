/*
 * Finds tenants by id, name or free search text.
 */
package com.jalvibex.design.engine.api.management;

import java.util.Collection;

import org.flowable.common.engine.api.query.Query;

public interface TenantQuery extends Query<TenantQuery, Tenant> {

    TenantQuery id(String id);

    /**
     * Matches any id in the collection, while id matches one exact value.
     */
    TenantQuery ids(Collection<String> ids);

    TenantQuery name(String name);

    TenantQuery searchText(String searchText);

    TenantQuery orderByName();
}
