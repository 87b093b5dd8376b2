/*
 * Fluent query over groups by id or id list, name, key, tenant, member and text, ordered by key,
 * id or name.
 */
package com.jalvibex.design.engine.api.idm;

import java.util.List;

import org.flowable.common.engine.api.query.Query;

public interface DesignGroupQuery extends Query<DesignGroupQuery, DesignGroup> {

	DesignGroupQuery id(String id);

	DesignGroupQuery ids(List<String> ids);

	DesignGroupQuery name(String name);

	DesignGroupQuery key(String key);

	DesignGroupQuery tenatId(String tenantId);
	
	/**
	 * Takes a user id and narrows to groups that user belongs to.
	 */
	DesignGroupQuery member(String userId);

	DesignGroupQuery orderByKey();

	DesignGroupQuery orderById();

	DesignGroupQuery orderByName();
	
	DesignGroupQuery searchText(String searchText);

}
