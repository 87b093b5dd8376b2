/*
 * Fluent query over package revisions. Filters narrow by id, package model, key, free text, tenant
 * and workspace, ordering picks created time or key, and the inherited Query methods run it.
 */
package com.jalvibex.design.engine.api.history;

import org.flowable.common.engine.api.query.Query;

public interface PackageRevisionQuery extends Query<PackageRevisionQuery, PackageRevision> {
	
	PackageRevisionQuery id(String id);

	PackageRevisionQuery packageModelId(String packageModelId);
	
	PackageRevisionQuery key(String key);
  
    PackageRevisionQuery searchText(String searchText);
    
    PackageRevisionQuery tenantId(String tenantId);
    
    PackageRevisionQuery workspaceId(String workspaceId);
    
    PackageRevisionQuery orderByCreated();
    
    PackageRevisionQuery orderByKey();
}
