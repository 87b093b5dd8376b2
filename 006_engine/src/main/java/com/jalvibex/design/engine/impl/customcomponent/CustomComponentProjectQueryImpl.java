/*
 * Collects filter values for custom component projects and hands itself, as a criteria object, to
 * the project entity manager, which runs the count or list lookup. Callers chain the criterion
 * methods, each of which validates and stores one value and returns the same instance. They then
 * finish with the list, count or single-result calls inherited from the Flowable AbstractQuery
 * base. That base calls executeCount or executeList with a command context, and the entity manager
 * reads the criteria back through the getters. Ordering is added with orderByName or orderByKey,
 * using the column expressions in CustomComponentProjectQueryProperty.
 */
package com.jalvibex.design.engine.impl.customcomponent;

import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectQuery;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class CustomComponentProjectQueryImpl extends AbstractQuery<CustomComponentProjectQuery, CustomComponentProject> implements CustomComponentProjectQuery {

    private static final long serialVersionUID = 1L;

    /**
     * Each criterion stays null until its method is called. Every method rejects null and empty
     * input, so a criterion that has been set always holds a non-empty string. Calling a method
     * twice keeps only the last value.
     */
    protected String id;
    protected String key;
    protected String name;
    protected String nameLike;
    protected String nameLikeIgnoreCase;
    protected String state;
    protected String stateNotEquals;
    protected String uploadedBundleHash;
    protected String installedBundleHash;
    protected String appKey;
    protected String workspaceKey;
    protected String tenantId;

    /**
     * Used from outside a command: the inherited list and count calls then run through this
     * executor, which opens the command context they need.
     */
    public CustomComponentProjectQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }
    
    /**
     * Used inside a running command, as the custom component session does, so the query runs in
     * that same context instead of opening a new one.
     */
    public CustomComponentProjectQueryImpl(CommandContext commandContext) {
        super(commandContext);
    }

    /**
     * Both execute methods look up the project entity manager from the given context at call time
     * and pass this whole object, so every criterion set before the call is seen by the lookup.
     */
    @Override
    public long executeCount(CommandContext commandContext) {
        return CommandContextUtil.getCustomComponentProjectEntityManager(commandContext).findCustomComponentProjectsCountByQueryCriteria(this);
    }

    @Override
    public List<CustomComponentProject> executeList(CommandContext commandContext) {
        return CommandContextUtil.getCustomComponentProjectEntityManager(commandContext).findCustomComponentProjectsByQueryCriteria(this);
    }

    /**
     * The check runs before the assignment, so a null or empty id throws
     * FlowableIllegalArgumentException and leaves any earlier id in place; the same pattern holds
     * for each criterion method below.
     */
    @Override
    public CustomComponentProjectQuery id(String id) {
        if (StringUtils.isEmpty(id)) {
            throw new FlowableIllegalArgumentException("id is empty");
        }
        this.id = id;
        return this;
    }

    @Override
    public CustomComponentProjectQuery key(String key) {
        if (StringUtils.isEmpty(key)) {
            throw new FlowableIllegalArgumentException("key is empty");
        }

        this.key = key;
        return this;
    }

    @Override
    public CustomComponentProjectQuery name(String name) {
        if (StringUtils.isEmpty(name)) {
            throw new FlowableIllegalArgumentException("name is empty");
        }
        this.name = name;
        return this;
    }

    @Override
    public CustomComponentProjectQuery nameLike(String nameLike) {
        if (StringUtils.isEmpty(nameLike)) {
            throw new FlowableIllegalArgumentException("nameLike is empty");
        }
        this.nameLike = nameLike;
        return this;
    }

    @Override
    public CustomComponentProjectQuery nameLikeIgnoreCase(String nameLikeIgnoreCase) {
        if (StringUtils.isEmpty(nameLikeIgnoreCase)) {
            throw new FlowableIllegalArgumentException("nameLikeIgnoreCase is empty");
        }
        this.nameLikeIgnoreCase = nameLikeIgnoreCase;
        return this;
    }

    @Override
    public CustomComponentProjectQuery state(String state) {
        if (StringUtils.isEmpty(state)) {
            throw new FlowableIllegalArgumentException("state is empty");
        }
        this.state = state;
        return this;
    }

    @Override
    public CustomComponentProjectQuery stateNotEquals(String stateNotEquals) {
        if (StringUtils.isEmpty(stateNotEquals)) {
            throw new FlowableIllegalArgumentException("stateNotEquals is empty");
        }
        this.stateNotEquals = stateNotEquals;
        return this;
    }

    @Override
    public CustomComponentProjectQuery uploadedBundleHash(String uploadedBundleHash) {
        if (StringUtils.isEmpty(uploadedBundleHash)) {
            throw new FlowableIllegalArgumentException("uploaded bundle hash is empty");
        }
        this.uploadedBundleHash = uploadedBundleHash;
        return this;
    }

    @Override
    public CustomComponentProjectQuery installedBundleHash(String installedBundleHash) {
        if (StringUtils.isEmpty(installedBundleHash)) {
            throw new FlowableIllegalArgumentException("installed bundle hash is empty");
        }
        this.installedBundleHash = installedBundleHash;
        return this;
    }

    @Override
    public CustomComponentProjectQuery appKey(String appKey) {
        if (StringUtils.isEmpty(appKey)) {
            throw new FlowableIllegalArgumentException("app key is empty");
        }
        this.appKey = appKey;
        return this;
    }

    @Override
    public CustomComponentProjectQuery workspaceKey(String workspaceKey) {
        if (StringUtils.isEmpty(workspaceKey)) {
            throw new FlowableIllegalArgumentException("workspace key is empty");
        }
        this.workspaceKey = workspaceKey;
        return this;
    }

    @Override
    public CustomComponentProjectQuery tenantId(String tenantId) {
        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId is empty");
        }
        this.tenantId = tenantId;
        return this;
    }

    /**
     * Records the sort column for the inherited ordering logic; the direction comes from a later
     * asc or desc call on the base query. The column expression is lower(RES.NAME_), so names sort
     * without regard to case and "beta" and "Beta" sit together.
     */
    @Override
    public CustomComponentProjectQuery orderByName() {
        return orderBy(CustomComponentProjectQueryProperty.NAME);
    }

    @Override
    public CustomComponentProjectQuery orderByKey() {
        return orderBy(CustomComponentProjectQueryProperty.KEY);
    }

    /**
     * The getters are how the entity manager reads the criteria; a null result means that
     * criterion was never set.
     */
    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getNameLike() {
        return nameLike;
    }

    public String getNameLikeIgnoreCase() {
        return nameLikeIgnoreCase;
    }

    public String getState() {
        return state;
    }

    public String getUploadedBundleHash() {
        return uploadedBundleHash;
    }

    public String getInstalledBundleHash() {
        return installedBundleHash;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getWorkspaceKey() {
        return workspaceKey;
    }

    public String getTenantId() {
        return tenantId;
    }
}
