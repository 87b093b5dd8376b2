/*
 * Builds a filter for model generation parts. Each criterion method stores one value and returns
 * the query for chaining, and the base query class later calls executeCount or executeList inside
 * a command context. Both of those pass this query object to the part entity manager as the
 * criteria. Every criterion method rejects null with an illegal-argument exception rather than
 * clearing the filter. The getters return the stored criteria, and a criterion that was never set
 * stays null.
 */
package com.jalvibex.design.engine.impl.generation;

import com.jalvibex.design.engine.api.generation.ModelGenerationPart;
import com.jalvibex.design.engine.api.generation.ModelGenerationPartQuery;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationPartEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.CacheAwareQuery;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class ModelGenerationPartQueryImpl extends AbstractQuery<ModelGenerationPartQuery, ModelGenerationPart>
        implements ModelGenerationPartQuery, CacheAwareQuery<ModelGenerationPartEntity> {

    private static final long serialVersionUID = 1L;

    protected String id;
    protected String modelGenerationId;
    protected String key;
    protected String name;
    protected String userPrompt;
    protected String systemPrompt;
    protected String status;
    protected String type;
    protected String referenceScopeKey;
    protected String referenceScopeType;
    protected String partReference;
    /**
     * tenantId can be set as a criterion even though the builder does not write a tenant onto
     * parts.
     */
    protected String tenantId;

    public ModelGenerationPartQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    /**
     * Null is rejected instead of meaning "no filter". Calling the same method again replaces the
     * earlier value, so criteria of one kind never combine, e.g. id("a").id("b") filters on "b"
     * only.
     */
    @Override
    public ModelGenerationPartQuery id(String id) {
        if (id == null) {
            throw new FlowableIllegalArgumentException("id is null");
        }

        this.id = id;
        return this;
    }

    /**
     * Restricts results to the parts of one parent generation, identified by its id.
     */
    @Override
    public ModelGenerationPartQuery modelGenerationId(String modelGenerationId) {
        if (modelGenerationId == null) {
            throw new FlowableIllegalArgumentException("modelGenerationId is null");
        }

        this.modelGenerationId = modelGenerationId;
        return this;
    }

    /**
     * Follows the same rule as the other criteria: null throws and a repeated call overwrites.
     */
    @Override
    public ModelGenerationPartQuery key(String key) {
        if (key == null) {
            throw new FlowableIllegalArgumentException("key is null");
        }

        this.key = key;
        return this;
    }

    @Override
    public ModelGenerationPartQuery name(String name) {
        if (name == null) {
            throw new FlowableIllegalArgumentException("name is null");
        }

        this.name = name;
        return this;
    }

    /**
     * The prompt text is only stored here, and how it is matched is decided where the entity
     * manager runs the lookup.
     */
    @Override
    public ModelGenerationPartQuery userPrompt(String userPrompt) {
        if (userPrompt == null) {
            throw new FlowableIllegalArgumentException("userPrompt is null");
        }

        this.userPrompt = userPrompt;
        return this;
    }

    @Override
    public ModelGenerationPartQuery systemPrompt(String systemPrompt) {
        if (systemPrompt == null) {
            throw new FlowableIllegalArgumentException("systemPrompt is null");
        }

        this.systemPrompt = systemPrompt;
        return this;
    }

    /**
     * Status is free text here and is not checked against any list of known values.
     */
    @Override
    public ModelGenerationPartQuery status(String status) {
        if (status == null) {
            throw new FlowableIllegalArgumentException("status is null");
        }

        this.status = status;
        return this;
    }

    @Override
    public ModelGenerationPartQuery type(String type) {
        if (type == null) {
            throw new FlowableIllegalArgumentException("type is null");
        }

        this.type = type;
        return this;
    }

    @Override
    public ModelGenerationPartQuery referenceScopeKey(String referenceScopeKey) {
        if (referenceScopeKey == null) {
            throw new FlowableIllegalArgumentException("referenceScopeKey is null");
        }

        this.referenceScopeKey = referenceScopeKey;
        return this;
    }

    /**
     * referenceScopeKey and referenceScopeType are separate criteria, so either one can be set
     * without the other.
     */
    @Override
    public ModelGenerationPartQuery referenceScopeType(String referenceScopeType) {
        if (referenceScopeType == null) {
            throw new FlowableIllegalArgumentException("referenceScopeType is null");
        }

        this.referenceScopeType = referenceScopeType;
        return this;
    }

    @Override
    public ModelGenerationPartQuery partReference(String partReference) {
        if (partReference == null) {
            throw new FlowableIllegalArgumentException("partReference is null");
        }

        this.partReference = partReference;
        return this;
    }

    /**
     * A null tenant is rejected, so there is no way to ask for parts without a tenant through this
     * method.
     */
    @Override
    public ModelGenerationPartQuery tenantId(String tenantId) {
        if (tenantId == null) {
            throw new FlowableIllegalArgumentException("tenantId is null");
        }

        this.tenantId = tenantId;
        return this;
    }

    /**
     * Sorts on the CREATED property defined in ModelGenerationPartQueryProperty. Flowable's base
     * query expects asc() or desc() after it to set the direction.
     */
    @Override
    public ModelGenerationPartQuery orderByCreated() {
        return orderBy(ModelGenerationPartQueryProperty.CREATED);
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        // Count and list both hand this query to the part entity manager, and the base class
        // decides which one runs from calls such as count() or list().
        return CommandContextUtil.getModelGenerationPartEntityManager(commandContext).findModelGenerationPartCountByQueryCriteria(this);
    }

    @Override
    public List<ModelGenerationPart> executeList(CommandContext commandContext) {
        return CommandContextUtil.getModelGenerationPartEntityManager(commandContext).findModelGenerationPartByQueryCriteria(this);
    }

    /**
     * The getters do no checks, so any unset criterion is returned as null.
     */
    public String getId() {
        return id;
    }

    public String getModelGenerationId() {
        return modelGenerationId;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public String getSystemPrompt() {
        return systemPrompt;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getReferenceScopeKey() {
        return referenceScopeKey;
    }

    public String getReferenceScopeType() {
        return referenceScopeType;
    }

    public String getPartReference() {
        return partReference;
    }

    public String getTenantId() {
        return tenantId;
    }

}
