/*
 * Filters stored deployment server entries by field value for the management service.
 */
package com.jalvibex.design.engine.api.management;

import org.flowable.common.engine.api.query.Query;

/**
 * Each filter method narrows the query and returns it for chaining; results come from the
 * inherited Flowable Query methods such as list, singleResult and count, and orderByName sets the
 * sort key that the inherited asc or desc direction applies to.
 */
public interface DeploymentServerInfoQuery extends Query<DeploymentServerInfoQuery, DeploymentServerInfo> {

    DeploymentServerInfoQuery id(String id);

    DeploymentServerInfoQuery scopeId(String scopeId);

    DeploymentServerInfoQuery scopeType(String scopeType);

    DeploymentServerInfoQuery name(String name);

    DeploymentServerInfoQuery deploymentTenantId(String deploymentTenantId);

    DeploymentServerInfoQuery tenantId(String tenantId);

    DeploymentServerInfoQuery baseServerAddress(String baseServerAddress);

    DeploymentServerInfoQuery authenticationType(String authenticationType);

    DeploymentServerInfoQuery userInfo(String userInfo);

    DeploymentServerInfoQuery secret(String secret);

    DeploymentServerInfoQuery orderByName();
}
