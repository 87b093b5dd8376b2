/*
 * Filters deployment server info records by any combination of exact field values and returns
 * either a list or a count. Each criterion setter rejects null and stores its value. AbstractQuery
 * runs the query through the command executor by calling executeList or executeCount. Those
 * methods hand this object to the deployment server info entity manager, which reads the criteria
 * back through the getters. Criteria that are never set stay null.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.api.management.DeploymentServerInfo;
import com.jalvibex.design.engine.api.management.DeploymentServerInfoQuery;
import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.CacheAwareQuery;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class DeploymentServerInfoQueryImpl extends AbstractQuery<DeploymentServerInfoQuery, DeploymentServerInfo> implements DeploymentServerInfoQuery, CacheAwareQuery<DeploymentServerInfoEntity> {

    private static final long serialVersionUID = 1L;
    /**
     * Each criterion field is null until its setter is called; the entity manager reads these
     * fields through the getters below.
     */
    protected String id;
    protected String scopeId;
    protected String scopeType;
    protected String name;
    protected String deploymentTenantId;
    protected String tenantId;
    protected String baseServerAddress;
    protected String authenticationType;
    protected String userInfo;
    protected String secret;

    /**
     * The executor passed to AbstractQuery is the one that list() and count() use to run this
     * query.
     */
    public DeploymentServerInfoQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    @Override
    public DeploymentServerInfoQuery id(String id) {
        // Passing null is an error rather than a way to clear the criterion, so a criterion that
        // has been set can only be replaced by another value.
        if (id == null) {
            throw new FlowableIllegalArgumentException("id is null");
        }
        this.id = id;
        return this;
    }

    @Override
    public DeploymentServerInfoQuery scopeId(String scopeId) {
        if (scopeId == null) {
            throw new FlowableIllegalArgumentException("scopeId is null");
        }
        this.scopeId = scopeId;
        return this;
    }

    @Override
    public DeploymentServerInfoQuery scopeType(String scopeType) {
        if (scopeType == null) {
            throw new FlowableIllegalArgumentException("scopeType is null");
        }
        this.scopeType = scopeType;
        return this;
    }

    @Override
    public DeploymentServerInfoQuery name(String name) {
        if (name == null) {
            throw new FlowableIllegalArgumentException("name is null");
        }
        this.name = name;
        return this;
    }

    @Override
    public DeploymentServerInfoQuery deploymentTenantId(String deploymentTenantId) {
        if (deploymentTenantId == null) {
            throw new FlowableIllegalArgumentException("deploymentTenantId is null");
        }
        this.deploymentTenantId = deploymentTenantId;
        return this;
    }

    @Override
    public DeploymentServerInfoQuery tenantId(String tenantId) {
        if (tenantId == null) {
            throw new FlowableIllegalArgumentException("tenantId is null");
        }
        this.tenantId = tenantId;
        return this;
    }

    @Override
    public DeploymentServerInfoQuery baseServerAddress(String baseServerAddress) {
        if (baseServerAddress == null) {
            throw new FlowableIllegalArgumentException("baseServerAddress is null");
        }
        this.baseServerAddress = baseServerAddress;
        return this;
    }

    @Override
    public DeploymentServerInfoQuery authenticationType(String authenticationType) {
        if (authenticationType == null) {
            throw new FlowableIllegalArgumentException("authenticationType is null");
        }
        this.authenticationType = authenticationType;
        return this;
    }

    @Override
    public DeploymentServerInfoQuery userInfo(String userInfo) {
        if (userInfo == null) {
            throw new FlowableIllegalArgumentException("userInfo is null");
        }
        this.userInfo = userInfo;
        return this;
    }

    @Override
    public DeploymentServerInfoQuery secret(String secret) {
        if (secret == null) {
            throw new FlowableIllegalArgumentException("secret is null");
        }
        this.secret = secret;
        return this;
    }

    @Override
    public DeploymentServerInfoQuery orderByName() {
        // Orders by NAME, which lowercases the name column, so "Beta" and "alpha" sort as alpha
        // then Beta. The direction is chosen afterwards with asc() or desc().
        return orderBy(DeploymentServerInfoQueryProperty.NAME);
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        // Called on the count path of AbstractQuery inside a command context; the whole query
        // object serves as the criteria parameter.
        return CommandContextUtil.getDeploymentServerInfoEntityManager(commandContext).findDeploymentServerInfoCountByQueryCriteria(this);
    }

    @Override
    public List<DeploymentServerInfo> executeList(CommandContext commandContext) {
        // Uses the same criteria as executeCount but returns the matching records, with any
        // ordering that was set on AbstractQuery.
        return CommandContextUtil.getDeploymentServerInfoEntityManager(commandContext).findDeploymentServerInfoByQueryCriteria(this);
    }

    /**
     * Returns the id criterion. This accessor is the one declared by the query interfaces, while
     * the getters below are plain accessors for the entity manager.
     */
    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getScopeId() {
        return scopeId;
    }

    public String getScopeType() {
        return scopeType;
    }

    public String getDeploymentTenantId() {
        return deploymentTenantId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getBaseServerAddress() {
        return baseServerAddress;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public String getSecret() {
        return secret;
    }
}
