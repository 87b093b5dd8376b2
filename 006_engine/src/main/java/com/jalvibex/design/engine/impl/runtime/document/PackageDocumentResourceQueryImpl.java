/*
 * Queries a package model's "document-file" resources, with optional name and search-text filters
 * and an opt-in flag for content bytes. The model id is fixed at construction. The filter setters
 * store values that the resource entity manager later reads back through the getters, because
 * executeCount and executeList pass this object as the criteria. Both execute methods first look
 * up the model. A missing model gives 0 or an empty list, while an existing model that is not a
 * package model raises not-found. With no ordering given, results come back in ascending resource
 * id order.
 */
package com.jalvibex.design.engine.impl.runtime.document;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentResourceQuery;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.runtime.ModelResourceQueryProperty;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.db.ListQueryParameterObject;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class PackageDocumentResourceQueryImpl extends AbstractQuery<PackageDocumentResourceQuery, ModelResource> implements PackageDocumentResourceQuery {

    /**
     * Set as defaultOrderBy in the constructor, so the inherited query code falls back to it when
     * the caller gives no order.
     */
    protected static final ListQueryParameterObject.OrderBy DEFAULT_ORDER_BY = new ListQueryParameterObject.OrderBy(ModelResourceQueryProperty.RESOURCE_ID.getName(), "asc", null);

    protected String modelId;
    /**
     * No setter changes this, so other resource types on the same model never appear in the
     * results.
     */
    protected String type = "document-file";
    protected String searchText;
    protected String name;
    /**
     * Off by default; includeBytes turns it on, and the entity manager reads it through
     * isIncludeBytes.
     */
    protected boolean includeBytes;

    public PackageDocumentResourceQueryImpl(String modelId, CommandExecutor commandExecutor) {
        super(commandExecutor);
        this.defaultOrderBy = DEFAULT_ORDER_BY;
        this.modelId = modelId;
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        DesignEngineConfiguration designEngineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelEntity model = designEngineConfiguration.getEntityManagers().getModelEntityManager().findById(modelId);
        // An unknown model id counts as zero matches rather than an error, unlike a model of the
        // wrong type.
        if (model == null) {
            return 0;

        } else if (!PackageType.isPackageModel(model)) {
            throw new FlowableObjectNotFoundException("Model " + modelId + " is not a package model", Model.class);
        }

        // The query object itself is the criteria, so the count uses the same filters as
        // executeList.
        return CommandContextUtil.getModelResourceEntityManager(commandContext).findModelResourcesCountByQueryCriteria(this);
    }

    @Override
    public List<ModelResource> executeList(CommandContext commandContext) {

        ModelEntity model = CommandContextUtil.getModelEntityManager(commandContext).findById(modelId);
        if (model == null) {
            // Mirrors executeCount: no model gives an empty list, and a non-package model throws.
            return Collections.emptyList();

        } else if (!PackageType.isPackageModel(model)) {
            throw new FlowableObjectNotFoundException("Model " + modelId + " is not a package model", Model.class);
        }

        return CommandContextUtil.getModelResourceEntityManager(commandContext).findModelResourcesByQueryCriteria(this);
    }

    @Override
    public PackageDocumentResourceQuery searchText(String searchText) {
        // Only null is rejected; an empty string becomes "%%" below, which places no limit on the
        // text.
        if (searchText == null) {
            throw new FlowableIllegalArgumentException("searchText is null");
        }
        // a text without wildcard is matched anywhere
        if (StringUtils.contains(searchText, '%')) {
            // Any % means the caller's pattern is used as given, e.g. "spec%" stays a prefix
            // pattern, while plain "spec" becomes "%spec%".
            this.searchText = searchText;
        } else {
            this.searchText = '%' + searchText + '%';
        }
        return this;
    }

    @Override
    public PackageDocumentResourceQuery name(String resourceName) {
        // Unlike searchText, this sets an exact name rather than a pattern, and null or "" is
        // rejected.
        if (StringUtils.isEmpty(resourceName)) {
            throw new FlowableIllegalArgumentException("resourceName is empty");
        }
        this.name = resourceName;
        return this;
    }

    @Override
    public PackageDocumentResourceQuery includeBytes() {
        this.includeBytes = true;
        return this;
    }

    // getters

    public String getModelId() {
        return modelId;
    }

    public String getType() {
        return type;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getName() {
        return name;
    }

    public boolean isIncludeBytes() {
        return includeBytes;
    }
}
