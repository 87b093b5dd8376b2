/*
 * Holds one deployment server entry as plain mutable fields and reports them to the persistence
 * layer as a map snapshot. Each setter only assigns its field, with no validation, so null or
 * empty values pass straight through to storage. The id and the inserted/updated/deleted flags
 * come from AbstractEntityNoRevision. Because of that base class, no revision number is kept for
 * optimistic locking.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Server an app of a scope is deployed to, with the credentials to reach it.
 */
public class DeploymentServerInfoEntityImpl extends AbstractEntityNoRevision implements DeploymentServerInfoEntity {

    /**
     * Together with scopeType, this identifies the scope that owns the entry.
     * DeploymentServerInfoEntityManager finds and deletes entries by this pair.
     */
    protected String scopeId;
    protected String scopeType;
    protected String name;
    /**
     * Tenant that owns the entry, which deleteByTenantId works on. deploymentTenantId is a
     * separate field and is set on its own.
     */
    protected String tenantId;
    protected String deploymentTenantId;
    protected String baseServerAddress;
    protected String authenticationType;
    protected String userInfo;
    protected String secret;

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("scopeId", scopeId);
        persistentState.put("scopeType", scopeType);
        persistentState.put("name", name);
        persistentState.put("tenantId", tenantId);
        persistentState.put("deploymentTenantId", deploymentTenantId);
        persistentState.put("baseServerAddress", baseServerAddress);
        persistentState.put("authenticationType", authenticationType);
        persistentState.put("userInfo", userInfo);
        persistentState.put("secret", secret);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getScopeId() {
        return scopeId;
    }

    @Override
    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    @Override
    public String getScopeType() {
        return scopeType;
    }

    @Override
    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String getDeploymentTenantId() {
        return deploymentTenantId;
    }

    @Override
    public void setDeploymentTenantId(String deploymentTenantId) {
        this.deploymentTenantId = deploymentTenantId;
    }

    @Override
    public String getBaseServerAddress() {
        return baseServerAddress;
    }

    @Override
    public void setBaseServerAddress(String baseServerAddress) {
        this.baseServerAddress = baseServerAddress;
    }

    @Override
    public String getAuthenticationType() {
        return authenticationType;
    }

    @Override
    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    @Override
    public String getUserInfo() {
        return userInfo;
    }

    @Override
    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public String getSecret() {
        return secret;
    }

    @Override
    public void setSecret(String secret) {
        this.secret = secret;
    }
}
