/*
 * Mutable request bean for a query run: the source index name, the query model as a raw JSON tree,
 * a parameter map, and sort and order strings. All fields are null until set and stored without
 * checks.
 */
package com.jalvibex.design.rest.service.api.search;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * A query model test run: the index to search, the query model and its parameters, sort and order.
 */
public class ModelingSearchRequest {

    protected String sourceIndex;
    /**
     * Kept as an untyped JsonNode, so any JSON shape is accepted when the request is bound.
     */
    protected JsonNode queryModel;
    /**
     * Values are typed Object, so bound JSON can yield nested maps, lists, numbers or strings.
     */
    protected Map<String, Object> queryParams;
    protected String sort;
    protected String order;

    public String getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(String sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public JsonNode getQueryModel() {
        return queryModel;
    }

    public void setQueryModel(JsonNode queryModel) {
        this.queryModel = queryModel;
    }

    public Map<String, Object> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(Map<String, Object> queryParams) {
        this.queryParams = queryParams;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
