/*
 * Fluent query over users by id, tenant or search text; the inherited Query methods run it.
 */
package com.jalvibex.design.engine.api.idm;

import org.flowable.common.engine.api.query.Query;

public interface DesignUserQuery extends Query<DesignUserQuery, DesignUser> {

	DesignUserQuery id(String id);

	DesignUserQuery tenantId(String tenantId);

	DesignUserQuery searchText(String searchText);
}
