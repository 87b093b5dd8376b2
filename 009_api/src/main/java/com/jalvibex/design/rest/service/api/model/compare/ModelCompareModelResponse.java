/*
 * Data holder describing one side of a model comparison: its identity, an optional version or
 * package revision key, its content as a JSON tree, and who last changed it and when.
 * ModelCompareResource.toResponse fills it, and it is serialized as the sourceModel or targetModel
 * of a ModelCompareResponse.
 */
package com.jalvibex.design.rest.service.api.model.compare;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;

import io.swagger.annotations.ApiModelProperty;

import java.time.Instant;

public class ModelCompareModelResponse {

    @ApiModelProperty(value = "The key of the model", required = true)
    protected String key;

    @ApiModelProperty(
            value = "The type of the model",
            example = "app")
    protected ModelType modelType;

    @ApiModelProperty("The name of the model")
    protected String name;

    /**
     * toResponse sets this only for current models and history entries, leaving it null for
     * package revision entries.
     */
    @ApiModelProperty("The version of the model (in case of model version comparison)")
    protected Integer version;

    /**
     * Set only for models read from a package revision; null for current models and history
     * entries.
     */
    @ApiModelProperty("The revision of the model (in case of package revision comparison)")
    protected String packageRevisionKey;

    /**
     * For liquibase history entries toResponse wraps the raw editor text in a TextNode, so the
     * content is a JSON string rather than an object.
     */
    @ApiModelProperty(
            value = "The model definition content. Depending on the modelType this can be a json object or a string",
            dataType = "object")
    protected JsonNode content;

    @ApiModelProperty("The id of the user that last the model")
    protected String lastUpdatedBy;

    @ApiModelProperty(
            value = "The ISO 8601 last update timestamp of the model",
            dataType = "string",
            example = "2021-02-15T11:01:04.635Z")
    protected Instant lastUpdated;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ModelType getModelType() {
        return modelType;
    }

    public void setModelType(ModelType modelType) {
        this.modelType = modelType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getVersion() {
        return version;
    }

    public String getPackageRevisionKey() {
        return packageRevisionKey;
    }

    /**
     * The parameter name differs from the field, but the value is stored as packageRevisionKey.
     */
    public void setPackageRevisionKey(String packageRevision) {
        this.packageRevisionKey = packageRevision;
    }

    public JsonNode getContent() {
        return content;
    }

    public void setContent(JsonNode content) {
        this.content = content;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public Instant getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Instant lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
