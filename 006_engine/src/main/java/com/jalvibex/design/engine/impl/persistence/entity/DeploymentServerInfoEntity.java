/*
 * Adds setters to the read-only DeploymentServerInfo view so that persistence code can fill in and
 * change a deployment server entry. The Entity parent supplies the id and the state hooks, and
 * DeploymentServerInfoEntityImpl implements all of them.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.management.DeploymentServerInfo;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * Writable deployment server entry of a scope.
 */
public interface DeploymentServerInfoEntity extends Entity, DeploymentServerInfo {

    void setScopeId(String scopeId);

    void setScopeType(String scopeType);

    void setName(String name);

    void setTenantId(String tenantId);

    void setDeploymentTenantId(String deploymentTenantId);

    void setBaseServerAddress(String baseServerAddress);

    void setAuthenticationType(String authenticationType);

    void setUserInfo(String userInfo);

    void setSecret(String secret);
}
