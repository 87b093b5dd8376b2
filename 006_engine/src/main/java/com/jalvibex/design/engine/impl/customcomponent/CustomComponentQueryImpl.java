/*
 * Collects filter values for custom components and passes itself, as a criteria object, to the
 * custom component entity manager, which performs the count or list lookup. It follows the same
 * chained pattern as the project query: each method validates and stores one value. The inherited
 * list, count and single-result calls reach executeList or executeCount through the Flowable
 * AbstractQuery base. The projectId criterion ties components to their project, and the session
 * uses it together with tenantId to list one project's components.
 */
package com.jalvibex.design.engine.impl.customcomponent;

import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentQuery;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class CustomComponentQueryImpl extends AbstractQuery<CustomComponentQuery, CustomComponent> implements CustomComponentQuery {

    private static final long serialVersionUID = 1L;

    /**
     * Criteria stay null until they are set; each setter rejects null and empty input, so a
     * criterion that is not null is never empty.
     */
    protected String id;
    protected String key;
    protected String projectId;
    protected String name;
    protected String nameLike;
    protected String nameLikeIgnoreCase;
    protected String version;
    protected String tenantId;

    /**
     * The executor form opens its own command context on list or count. The context form runs
     * inside a command that is already open, which is how the session builds its lookups.
     */
    public CustomComponentQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }
    
    public CustomComponentQueryImpl(CommandContext commandContext) {
        super(commandContext);
    }

    /**
     * The entity manager is resolved from the context on each call, and this whole object is
     * passed as the criteria.
     */
    @Override
    public long executeCount(CommandContext commandContext) {
        return CommandContextUtil.getCustomComponentEntityManager(commandContext).findCustomComponentsCountByQueryCriteria(this);
    }

    @Override
    public List<CustomComponent> executeList(CommandContext commandContext) {
        return CommandContextUtil.getCustomComponentEntityManager(commandContext).findCustomComponentsByQueryCriteria(this);
    }

    @Override
    public CustomComponentQuery id(String id) {
        if (StringUtils.isEmpty(id)) {
            throw new FlowableIllegalArgumentException("id is empty");
        }
        this.id = id;
        return this;
    }

    @Override
    public CustomComponentQuery key(String key) {
        if (StringUtils.isEmpty(key)) {
            throw new FlowableIllegalArgumentException("key is empty");
        }

        this.key = key;
        return this;
    }

    /**
     * An empty project id throws before the field changes, so an earlier value survives the failed
     * call.
     */
    @Override
    public CustomComponentQuery projectId(String projectId) {
        if (StringUtils.isEmpty(projectId)) {
            throw new FlowableIllegalArgumentException("projectId is empty");
        }

        this.projectId = projectId;
        return this;
    }
    
    @Override
    public CustomComponentQuery name(String name) {
        if (StringUtils.isEmpty(name)) {
            throw new FlowableIllegalArgumentException("name is empty");
        }
        this.name = name;
        return this;
    }

    @Override
    public CustomComponentQuery nameLike(String nameLike) {
        if (StringUtils.isEmpty(nameLike)) {
            throw new FlowableIllegalArgumentException("nameLike is empty");
        }
        this.nameLike = nameLike;
        return this;
    }

    @Override
    public CustomComponentQuery nameLikeIgnoreCase(String nameLikeIgnoreCase) {
        if (StringUtils.isEmpty(nameLikeIgnoreCase)) {
            throw new FlowableIllegalArgumentException("nameLikeIgnoreCase is empty");
        }
        this.nameLikeIgnoreCase = nameLikeIgnoreCase;
        return this;
    }

    /**
     * The version is matched as a string here; no numeric parsing takes place in this class.
     */
    @Override
    public CustomComponentQuery version(String version) {
        if (StringUtils.isEmpty(version)) {
            throw new FlowableIllegalArgumentException("version is empty");
        }
        this.version = version;
        return this;
    }

    @Override
    public CustomComponentQuery tenantId(String tenantId) {
        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId is empty");
        }
        this.tenantId = tenantId;
        return this;
    }

    /**
     * Sorting uses lower(RES.NAME_), so names are ordered without regard to case; the direction
     * comes from a later asc or desc call.
     */
    @Override
    public CustomComponentQuery orderByName() {
        return orderBy(CustomComponentQueryProperty.NAME);
    }

    @Override
    public CustomComponentQuery orderByKey() {
        return orderBy(CustomComponentQueryProperty.KEY);
    }

    /**
     * The getters let the entity manager read back the criteria.
     */
    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getProjectId() {
        return projectId;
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

    public String getVersion() {
        return version;
    }
    
    public String getTenantId() {
        return tenantId;
    }

}
