/*
 * Fluent Flowable query over custom components, filtered by project, key, name patterns, version
 * and tenant, and ordered by key or name.
 */
package com.jalvibex.design.engine.api.customcomponent;

import org.flowable.common.engine.api.query.Query;

public interface CustomComponentQuery extends Query<CustomComponentQuery, CustomComponent> {
    
    CustomComponentQuery id(String id);
    CustomComponentQuery key(String key);
    /**
     * Restricts results to the components of one project.
     */
    CustomComponentQuery projectId(String projectId);
    CustomComponentQuery name(String name);
    CustomComponentQuery nameLike(String nameLike);
    CustomComponentQuery nameLikeIgnoreCase(String nameLike);
    CustomComponentQuery version(String version);
    CustomComponentQuery tenantId(String tenantId);

    CustomComponentQuery orderByKey();
    CustomComponentQuery orderByName();
}
