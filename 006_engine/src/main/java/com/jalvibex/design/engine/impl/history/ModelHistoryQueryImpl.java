/*
 * Collects the filter criteria for model history records and runs them against the model history
 * entity manager. Each setter stores one criterion, rejects null and returns this for chaining.
 * Inside a command context, AbstractQuery calls executeCount or executeList, which pass the whole
 * query object to the entity manager; the entity manager reads the criteria back through the
 * getters. When the caller sets no ordering, results are sorted by id ascending.
 */
package com.jalvibex.design.engine.impl.history;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.history.ModelHistory;
import com.jalvibex.design.engine.api.history.ModelHistoryQuery;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.db.ListQueryParameterObject;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class ModelHistoryQueryImpl extends AbstractQuery<ModelHistoryQuery, ModelHistory> implements ModelHistoryQuery {
    
    /**
     * Shared and never modified, so one instance serves every query.
     */
    protected static final ListQueryParameterObject.OrderBy MODEL_DEFAULT_ORDER_BY = new ListQueryParameterObject.OrderBy("RES.id", "asc", null);
    
    protected String id;
    protected Integer version;
    protected ModelType modelType;
    protected String modelSubType;
    protected String modelId;
    protected boolean includeContent;

    public ModelHistoryQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
        // Must be set after super(...) so it replaces whatever default AbstractQuery starts with;
        // without it an unordered query would have no stable sort.
        this.defaultOrderBy = MODEL_DEFAULT_ORDER_BY;
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        // The command context supplies the entity manager, so this works only while a command is
        // running, as AbstractQuery arranges for count().
        return CommandContextUtil.getModelHistoryEntityManager(commandContext).findModelHistoryCountByQueryCriteria(this);
    }

    @Override
    public List<ModelHistory> executeList(CommandContext commandContext) {
        return CommandContextUtil.getModelHistoryEntityManager(commandContext).findModelHistoriesByQueryCriteria(this);
    }

    @Override
    public ModelHistoryQuery id(String id) {
        // A null filter is rejected rather than treated as no filter. To leave a criterion unset,
        // do not call its setter; the field then stays null.
        if (id == null) {
            throw new FlowableIllegalArgumentException("id is null");
        }
        this.id = id;
        return this;
    }

    @Override
    public ModelHistoryQuery version(Integer version) {
        if (version == null) {
            throw new FlowableIllegalArgumentException("version is null");
        }
        this.version = version;
        return this;
    }
    
    @Override
    public ModelHistoryQuery modelType(ModelType modelType) {
        if (modelType == null) {
            throw new FlowableIllegalArgumentException("modelType is null");
        }
        this.modelType = modelType;
        return this;
    }
    
    @Override
    public ModelHistoryQuery modelSubType(String modelSubType) {
        if (modelSubType == null) {
            throw new FlowableIllegalArgumentException("modelSubType is null");
        }
        this.modelSubType = modelSubType;
        return this;
    }
    
    @Override
    public ModelHistoryQuery modelId(String modelId) {
        if (modelId == null) {
            throw new FlowableIllegalArgumentException("modelId is null");
        }
        this.modelId = modelId;
        return this;
    }
    
    /**
     * Only sets the flag to true; nothing resets it on this instance, so reuse keeps it on.
     */
    @Override
    public ModelHistoryQuery includeContent() {
        this.includeContent = true;
        return this;
    }
    
    public String getId() {
        return id;
    }
    
    public Integer getVersion() {
        return version;
    }
    
    public ModelType getModelType() {
        return modelType;
    }
    
    public String getModelSubType() {
        return modelSubType;
    }
    
    public String getModelId() {
        return modelId;
    }
    
    /**
     * Read by the entity manager when it builds the query from these criteria.
     */
    public boolean isIncludeContent() {
        return includeContent;
    }

}
