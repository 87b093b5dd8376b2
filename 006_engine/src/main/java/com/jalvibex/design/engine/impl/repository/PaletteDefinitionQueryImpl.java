/*
 * Builds a fluent query for palette definitions on Flowable's AbstractQuery. Each criteria method
 * stores one value and returns this so calls can chain, and requireValue turns a null argument
 * into an immediate error. executeList and executeCount pass the whole object to the palette
 * definition entity manager, which reads these fields as criteria. The orderBy methods record sort
 * properties in the base query.
 */
package com.jalvibex.design.engine.impl.repository;

import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.api.repository.PaletteDefinitionQuery;

import java.util.List;
import java.util.Set;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

/**
 * Palette definition query. Without a command executor it runs in the current command context.
 */
public class PaletteDefinitionQueryImpl extends AbstractQuery<PaletteDefinitionQuery, PaletteDefinition> implements PaletteDefinitionQuery {

    protected String id;
    protected Set<String> ids;
    protected String name;
    protected String nameLike;
    protected String deploymentId;
    protected Set<String> deploymentIds;
    protected String key;
    protected String keyLike;
    protected String scopeType;
    protected Integer version;
    /**
     * Exclusive lower bound from versionGreaterThan; versionGte is the inclusive one. The four
     * bounds are separate fields, so upper and lower bounds can be combined into a range, e.g.
     * greater than 1 and at most 3.
     */
    protected Integer versionGt;
    protected Integer versionGte;
    protected Integer versionLt;
    protected Integer versionLte;
    /**
     * Set only to true by latestVersion; nothing here clears it again.
     */
    protected boolean latest;
    protected String category;
    protected String resourceName;
    protected String resourceNameLike;
    protected String tenantId;
    protected String tenantIdLike;
    protected boolean withoutTenantId;

    /**
     * Leaves the command executor unset. The query is then run by calling executeList or
     * executeCount with an existing command context.
     */
    public PaletteDefinitionQueryImpl() {
    }

    /**
     * With an executor, the base query can open its own command to run the list or count.
     */
    public PaletteDefinitionQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        // Hands over this object, whose fields are the criteria; the count must match what
        // executeList returns for the same fields.
        return CommandContextUtil.getPaletteDefinitionEntityManager(commandContext).findPaletteDefinitionCountByQueryCriteria(this);
    }

    @Override
    public List<PaletteDefinition> executeList(CommandContext commandContext) {
        return CommandContextUtil.getPaletteDefinitionEntityManager(commandContext).findPaletteDefinitionsByQueryCriteria(this);
    }

    @Override
    public PaletteDefinitionQuery id(String id) {
        // Each setter overwrites the value from any earlier call, so id("a").id("b") queries for
        // "b".
        this.id = requireValue(id, "id");
        return this;
    }

    @Override
    public PaletteDefinitionQuery ids(Set<String> ids) {
        // The caller's set is kept by reference, so changing it after this call but before
        // execution changes the criteria.
        this.ids = requireValue(ids, "ids");
        return this;
    }

    @Override
    public PaletteDefinitionQuery name(String name) {
        this.name = requireValue(name, "name");
        return this;
    }

    @Override
    public PaletteDefinitionQuery nameLike(String nameLike) {
        this.nameLike = requireValue(nameLike, "nameLike");
        return this;
    }

    @Override
    public PaletteDefinitionQuery deploymentId(String deploymentId) {
        this.deploymentId = requireValue(deploymentId, "deploymentId");
        return this;
    }

    @Override
    public PaletteDefinitionQuery deploymentIds(Set<String> deploymentIds) {
        this.deploymentIds = requireValue(deploymentIds, "deploymentIds");
        return this;
    }

    @Override
    public PaletteDefinitionQuery key(String key) {
        this.key = requireValue(key, "key");
        return this;
    }

    @Override
    public PaletteDefinitionQuery keyLike(String keyLike) {
        this.keyLike = requireValue(keyLike, "keyLike");
        return this;
    }

    @Override
    public PaletteDefinitionQuery scopeType(String scopeType) {
        this.scopeType = requireValue(scopeType, "scopeType");
        return this;
    }

    @Override
    public PaletteDefinitionQuery version(Integer version) {
        // All five version methods pass the name "version", so a null to any of them reports
        // "version is null".
        this.version = requireValue(version, "version");
        return this;
    }

    @Override
    public PaletteDefinitionQuery versionGreaterThan(Integer version) {
        this.versionGt = requireValue(version, "version");
        return this;
    }

    @Override
    public PaletteDefinitionQuery versionGreaterThanOrEquals(Integer version) {
        this.versionGte = requireValue(version, "version");
        return this;
    }

    @Override
    public PaletteDefinitionQuery versionLowerThan(Integer version) {
        this.versionLt = requireValue(version, "version");
        return this;
    }

    @Override
    public PaletteDefinitionQuery versionLowerThanOrEquals(Integer version) {
        this.versionLte = requireValue(version, "version");
        return this;
    }

    /**
     * Only the highest version of each key within its tenant.
     */
    @Override
    public PaletteDefinitionQuery latestVersion() {
        this.latest = true;
        return this;
    }

    @Override
    public PaletteDefinitionQuery category(String category) {
        this.category = requireValue(category, "category");
        return this;
    }

    @Override
    public PaletteDefinitionQuery resourceName(String resourceName) {
        this.resourceName = requireValue(resourceName, "resourceName");
        return this;
    }

    @Override
    public PaletteDefinitionQuery resourceNameLike(String resourceNameLike) {
        this.resourceNameLike = requireValue(resourceNameLike, "resourceNameLike");
        return this;
    }

    @Override
    public PaletteDefinitionQuery tenantId(String tenantId) {
        this.tenantId = requireValue(tenantId, "tenantId");
        return this;
    }

    @Override
    public PaletteDefinitionQuery tenantIdLike(String tenantIdLike) {
        this.tenantIdLike = requireValue(tenantIdLike, "tenantIdLike");
        return this;
    }

    @Override
    public PaletteDefinitionQuery withoutTenantId() {
        // Only a flag is set; nothing here stops tenantId or tenantIdLike from also being set.
        this.withoutTenantId = true;
        return this;
    }

    @Override
    public PaletteDefinitionQuery orderByKey() {
        // Only records the sort property; Flowable's AbstractQuery expects asc() or desc() to
        // follow.
        return orderBy(PaletteDefinitionQueryProperty.PALETTE_DEFINITION_KEY);
    }

    @Override
    public PaletteDefinitionQuery orderById() {
        return orderBy(PaletteDefinitionQueryProperty.PALETTE_DEFINITION_ID);
    }

    @Override
    public PaletteDefinitionQuery orderByVersion() {
        return orderBy(PaletteDefinitionQueryProperty.PALETTE_DEFINITION_VERSION);
    }

    @Override
    public PaletteDefinitionQuery orderByName() {
        return orderBy(PaletteDefinitionQueryProperty.PALETTE_DEFINITION_NAME);
    }

    @Override
    public PaletteDefinitionQuery orderByDeploymentId() {
        return orderBy(PaletteDefinitionQueryProperty.PALETTE_DEFINITION_DEPLOYMENT_ID);
    }

    @Override
    public PaletteDefinitionQuery orderByTenantId() {
        return orderBy(PaletteDefinitionQueryProperty.PALETTE_DEFINITION_TENANT_ID);
    }

    /**
     * Generic so each setter can assign the checked value in one line. The message carries the
     * given name, e.g. tenantId(null) fails with "tenantId is null".
     */
    protected <T> T requireValue(T value, String name) {
        if (value == null) {
            throw new FlowableIllegalArgumentException(name + " is null");
        }
        return value;
    }
}
