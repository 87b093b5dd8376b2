/*
 * Deprecated query over app revisions. Filters chain by returning the query itself, and the
 * inherited Query methods run it. It does not extend the package revision query, so neither query
 * type can stand in for the other.
 */
package com.jalvibex.design.engine.api.history;

import org.flowable.common.engine.api.query.Query;

/**
 * @deprecated Use {@link PackageRevisionQuery} instead.
 */
@Deprecated
public interface AppRevisionQuery extends Query<AppRevisionQuery, AppRevision> {

    AppRevisionQuery id(String id);

    AppRevisionQuery appModelId(String appModelId);

    AppRevisionQuery key(String key);

    AppRevisionQuery searchText(String searchText);

    AppRevisionQuery tenantId(String tenantId);

    AppRevisionQuery workspaceId(String workspaceId);

    AppRevisionQuery orderByCreated();

    AppRevisionQuery orderByKey();
}
