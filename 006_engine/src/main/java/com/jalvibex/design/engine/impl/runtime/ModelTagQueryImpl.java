/*
 * Builds criteria for looking up model tags by id, exact or case-insensitive name, name pattern,
 * free-text search and tenant. Each setter rejects null and stores its value. Execution passes the
 * whole query to the model tag entity manager for either a list or a count. Unless another order
 * is chosen, tags sort by lower-cased name ascending, which is the same expression orderByName
 * uses.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelTagQuery;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.CacheAwareQuery;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class ModelTagQueryImpl extends AbstractQuery<ModelTagQuery, ModelTag> implements ModelTagQuery, CacheAwareQuery<ModelTag> {

    /**
     * Sorting on the lower-cased name puts "apple" before "Banana", regardless of case.
     */
    protected static final OrderBy MODEL_TAG_DEFAULT_ORDER_BY = new OrderBy("lower(RES.name)", "asc", null);

    
    /**
     * Each field is one filter and stays null until its setter is called. The entity manager
     * receives this query, and the getters expose these fields to it.
     */
    protected String id;
    protected String name;
    protected String nameIgnoreCase;
    protected String nameLike;
    protected String nameLikeIgnoreCase;
    protected String searchText;
    protected String tenantId;

    public ModelTagQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
        defaultOrderBy = MODEL_TAG_DEFAULT_ORDER_BY;
    }
    
    @Override
    public long executeCount(CommandContext commandContext) {
        return CommandContextUtil.getModelTagEntityManager(commandContext).findModelTagCountByQueryCriteria(this);
    }
    
    @Override
    public List<ModelTag> executeList(CommandContext commandContext) {
        return CommandContextUtil.getModelTagEntityManager(commandContext).findModelTagsByQueryCriteria(this);
    }
    
    @Override
    public ModelTagQuery id(String id) {
        if (id == null) {
            throw new FlowableIllegalArgumentException("id is null");
        }
        this.id = id;
        return this;
    }
    
    @Override
    public ModelTagQuery name(String name) {
        if (name == null) {
            throw new FlowableIllegalArgumentException("name is null");
        }
        this.name = name;
        return this;
    }
    
    @Override
    public ModelTagQuery nameIgnoreCase(String nameIgnoreCase) {
        if (nameIgnoreCase == null) {
            throw new FlowableIllegalArgumentException("nameIgnoreCase is null");
        }
        this.nameIgnoreCase = nameIgnoreCase;
        return this;
    }
    
    @Override
    public ModelTagQuery nameLike(String nameLike) {
        if (nameLike == null) {
            throw new FlowableIllegalArgumentException("nameLike is null");
        }
        this.nameLike = nameLike;
        return this;
    }
    
    @Override
    public ModelTagQuery nameLikeIgnoreCase(String nameLikeIgnoreCase) {
        if (nameLikeIgnoreCase == null) {
            throw new FlowableIllegalArgumentException("nameLikeIgnoreCase is null");
        }
        this.nameLikeIgnoreCase = nameLikeIgnoreCase;
        return this;
    }
    
    @Override
    public ModelTagQuery searchText(String searchText) {
        if (searchText == null) {
            throw new FlowableIllegalArgumentException("searchText is null");
        }
        // wrap in SQL wildcards unless the caller already supplied one
        if (StringUtils.contains(searchText, '%')) {
            // A value that already contains a percent sign is kept as is, so "pl%n" is not wrapped
            // again and the caller's own pattern is used.
            this.searchText = searchText;
        } else {
            // Otherwise the text is wrapped to match anywhere in the value, so "plan" is stored as
            // "%plan%".
            this.searchText = "%" + searchText + "%";
        }
        return this;
    }
    
    @Override
    public ModelTagQuery tenantId(String tenantId) {
        if (tenantId == null) {
            throw new FlowableIllegalArgumentException("tenantId is null");
        }
        this.tenantId = tenantId;
        return this;
    }
    
    @Override 
    public ModelTagQuery orderByName() {
        // Sorts by the lower(RES.name) property. In Flowable's AbstractQuery, this call must be
        // followed by asc() or desc() to set the direction.
        return orderBy(ModelTaqQueryProperty.NAME);
    }
    
    public String getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public String getNameIgnoreCase() {
        return nameIgnoreCase;
    }
    
    public String getNameLike() {
        return nameLike;
    }
    
    public String getNameLikeIgnoreCase() {
        return nameLikeIgnoreCase;
    }
    
    public String getSearchText() {
        return searchText;
    }
    
    public String getTenantId() {
        return tenantId;
    }

}
