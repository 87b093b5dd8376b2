/*
 * Filters stored model relations by model id, key, model type, package, parent and relation type.
 * Callers chain the setters, then run the query; the inherited query machinery calls executeCount
 * or executeList inside a command context. Both hand this whole object to the model relation
 * entity manager as its criteria, and the getters expose each filter. If no ordering is chosen,
 * results sort by relation id ascending.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.ModelRelation;
import com.jalvibex.design.engine.api.runtime.ModelRelationQuery;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class ModelRelationQueryImpl extends AbstractQuery<ModelRelationQuery, ModelRelation> implements ModelRelationQuery {

    /**
     * Installed as defaultOrderBy in the constructor, so every instance starts with it and it
     * applies whenever the caller picks no order of its own.
     */
    protected static final OrderBy RELATION_DEFAULT_ORDER_BY = new OrderBy("RES.id", "asc", null);
    
    private String modelId;
    
    private String modelKey;
    
    private ModelType modelType;
    
    private String packageModelId;
    
    private String parentModelId;
    
    private String type;

    /**
     * The executor is what the inherited list, count and single-result calls run through; building
     * and configuring the query opens no command context.
     */
    public ModelRelationQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
        defaultOrderBy = RELATION_DEFAULT_ORDER_BY;
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        // Passes this object itself as the criteria; any filter whose setter was never called is
        // still null here.
        return CommandContextUtil.getModelRelationEntityManager(commandContext).findModelRelationCountByQueryCriteria(this);
    }

    @Override
    public List<ModelRelation> executeList(CommandContext commandContext) {
        return CommandContextUtil.getModelRelationEntityManager(commandContext).findModelRelationsByQueryCriteria(this);
    }

    /**
     * Every setter below follows the same pattern. Null throws FlowableIllegalArgumentException
     * instead of clearing the filter, so a filter cannot be removed once set on an instance. A
     * second call overwrites the first value.
     */
    @Override
    public ModelRelationQuery modelId(String modelId) {
        if (modelId == null) {
            throw new FlowableIllegalArgumentException("modelId is null");
        }
        this.modelId = modelId;
        return this;
    }

    @Override
    public ModelRelationQuery modelKey(String modelKey) {
        if (modelKey == null) {
            throw new FlowableIllegalArgumentException("modelKey is null");
        }
        this.modelKey = modelKey;
        return this;
    }

    @Override
    public ModelRelationQuery modelType(ModelType modelType) {
        if (modelType == null) {
            throw new FlowableIllegalArgumentException("modelType is null");
        }
        this.modelType = modelType;
        return this;
    }

    @Override
    public ModelRelationQuery packageModelId(String packageModelId) {
        if (packageModelId == null) {
            throw new FlowableIllegalArgumentException("packageModelId is null");
        }
        this.packageModelId = packageModelId;
        return this;
    }

    @Override
    public ModelRelationQuery parentModelId(String parentModelId) {
        if (parentModelId == null) {
            throw new FlowableIllegalArgumentException("parentModelId is null");
        }
        this.parentModelId = parentModelId;
        return this;
    }

    @Override
    public ModelRelationQuery type(String type) {
        if (type == null) {
            throw new FlowableIllegalArgumentException("type is null");
        }
        this.type = type;
        return this;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelKey() {
        return modelKey;
    }

    public ModelType getModelType() {
        return modelType;
    }

    public String getPackageModelId() {
        return packageModelId;
    }

    public String getParentModelId() {
        return parentModelId;
    }

    public String getType() {
        return type;
    }
}
