/*
 * Gathers filter and sort criteria for palette deployments and runs them inside a command context,
 * as a count or as a list, through the palette deployment entity manager. That manager receives
 * this whole object as its criteria. Each criterion method stores one value after requireValue has
 * rejected null, then returns this so calls can chain. The order-by methods hand one of four
 * column properties to AbstractQuery. Call order matters in one place: latest only succeeds once
 * deploymentKey has been set.
 */
package com.jalvibex.design.engine.impl.repository;

import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.api.repository.PaletteDeployment;
import com.jalvibex.palette.api.repository.PaletteDeploymentQuery;

import java.util.List;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

/**
 * Palette deployment query.
 */
public class PaletteDeploymentQueryImpl extends AbstractQuery<PaletteDeploymentQuery, PaletteDeployment> implements PaletteDeploymentQuery {

    /**
     * Sort properties. Each lambda supplies the RES-prefixed column expression that orderBy
     * records, and AbstractQuery's asc or desc then sets the direction.
     */
    protected static final QueryProperty DEPLOYMENT_ID = () -> "RES.ID_";
    protected static final QueryProperty DEPLOYMENT_NAME = () -> "RES.NAME_";
    protected static final QueryProperty DEPLOYMENT_TIME = () -> "RES.DEPLOY_TIME_";
    protected static final QueryProperty DEPLOYMENT_TENANT_ID = () -> "RES.TENANT_ID_";

    /**
     * Criteria start as null or false and are only ever given non-null values, so a null field
     * means that criterion was never requested.
     */
    protected String deploymentId;
    protected List<String> deploymentIds;
    protected String name;
    protected String nameLike;
    protected String category;
    protected String categoryNotEquals;
    protected String key;
    protected String tenantId;
    protected String tenantIdLike;
    protected boolean withoutTenantId;
    protected String parentDeploymentId;
    protected String parentDeploymentIdLike;
    protected List<String> parentDeploymentIds;
    protected boolean latest;

    public PaletteDeploymentQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        // Run by AbstractQuery's command executor when count() is called. It uses the same
        // criteria object as executeList.
        return CommandContextUtil.getPaletteDeploymentEntityManager(commandContext).findDeploymentCountByQueryCriteria(this);
    }

    @Override
    public List<PaletteDeployment> executeList(CommandContext commandContext) {
        return CommandContextUtil.getPaletteDeploymentEntityManager(commandContext).findDeploymentsByQueryCriteria(this);
    }

    @Override
    public PaletteDeploymentQuery deploymentId(String deploymentId) {
        // A null argument throws FlowableIllegalArgumentException with the message "deploymentId
        // is null" instead of leaving the criterion unset.
        this.deploymentId = requireValue(deploymentId, "deploymentId");
        return this;
    }

    @Override
    public PaletteDeploymentQuery deploymentIds(List<String> deploymentIds) {
        // The caller's list reference is stored as is, so later changes to that list are seen by
        // this query. An empty list passes the null check.
        this.deploymentIds = requireValue(deploymentIds, "deploymentIds");
        return this;
    }

    @Override
    public PaletteDeploymentQuery deploymentName(String deploymentName) {
        this.name = requireValue(deploymentName, "deploymentName");
        return this;
    }

    @Override
    public PaletteDeploymentQuery deploymentNameLike(String deploymentNameLike) {
        this.nameLike = requireValue(deploymentNameLike, "deploymentNameLike");
        return this;
    }

    @Override
    public PaletteDeploymentQuery deploymentCategory(String category) {
        this.category = requireValue(category, "category");
        return this;
    }

    @Override
    public PaletteDeploymentQuery deploymentCategoryNotEquals(String category) {
        // The error message reuses the name "category", so a null here reports "category is null",
        // just as deploymentCategory does.
        this.categoryNotEquals = requireValue(category, "category");
        return this;
    }

    @Override
    public PaletteDeploymentQuery deploymentKey(String key) {
        this.key = requireValue(key, "key");
        return this;
    }

    @Override
    public PaletteDeploymentQuery deploymentTenantId(String tenantId) {
        this.tenantId = requireValue(tenantId, "tenantId");
        return this;
    }

    @Override
    public PaletteDeploymentQuery deploymentTenantIdLike(String tenantIdLike) {
        this.tenantIdLike = requireValue(tenantIdLike, "tenantIdLike");
        return this;
    }

    @Override
    public PaletteDeploymentQuery deploymentWithoutTenantId() {
        // There is no value to check. Once set, the flag stays true for the life of this query
        // object.
        this.withoutTenantId = true;
        return this;
    }

    @Override
    public PaletteDeploymentQuery parentDeploymentId(String parentDeploymentId) {
        this.parentDeploymentId = requireValue(parentDeploymentId, "parentDeploymentId");
        return this;
    }

    @Override
    public PaletteDeploymentQuery parentDeploymentIdLike(String parentDeploymentIdLike) {
        this.parentDeploymentIdLike = requireValue(parentDeploymentIdLike, "parentDeploymentIdLike");
        return this;
    }

    @Override
    public PaletteDeploymentQuery parentDeploymentIds(List<String> parentDeploymentIds) {
        this.parentDeploymentIds = requireValue(parentDeploymentIds, "parentDeploymentIds");
        return this;
    }

    /**
     * Only the most recent deployment of the key; needs deploymentKey.
     */
    @Override
    public PaletteDeploymentQuery latest() {
        // Checked at call time, so order matters: deploymentKey("k").latest() succeeds, while
        // latest() before any deploymentKey call throws even if the key is set afterwards.
        if (key == null) {
            throw new FlowableIllegalArgumentException("latest can only be used together with a deployment key");
        }
        this.latest = true;
        return this;
    }

    @Override
    public PaletteDeploymentQuery orderByDeploymentId() {
        return orderBy(DEPLOYMENT_ID);
    }

    @Override
    public PaletteDeploymentQuery orderByDeploymentName() {
        return orderBy(DEPLOYMENT_NAME);
    }

    @Override
    public PaletteDeploymentQuery orderByDeploymentTime() {
        return orderBy(DEPLOYMENT_TIME);
    }

    @Override
    public PaletteDeploymentQuery orderByTenantId() {
        return orderBy(DEPLOYMENT_TENANT_ID);
    }

    /**
     * Generic, so one check serves both strings and lists. It returns its argument unchanged,
     * which lets each setter validate and assign in one expression.
     */
    protected <T> T requireValue(T value, String name) {
        if (value == null) {
            throw new FlowableIllegalArgumentException(name + " is null");
        }
        return value;
    }
}
