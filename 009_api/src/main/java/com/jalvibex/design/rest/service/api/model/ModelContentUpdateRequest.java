/*
 * Request body for updating a model's content, SVG, PNG thumbnail and version. The svgSet and
 * pngSet flags are set only by the setters and ignored by JSON binding, so they show whether a
 * field appeared in the request, even as null, and an omitted SVG or PNG can be left unchanged.
 */
package com.jalvibex.design.rest.service.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ModelContentUpdateRequest", description = "Request for updating a model")
public class ModelContentUpdateRequest {

    @ApiModelProperty(value = "The model definition content. Depending on the modelType this can be a json object or a string", required = true, dataType = "object")
    protected JsonNode content;

    @ApiModelProperty("The model definition SVG. If the model does not have an SVG this should not be set")
    protected String svg;

    /**
     * Becomes true on any setSvg call, including setSvg(null); it cannot be set from the request
     * JSON.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    protected boolean svgSet;

    @ApiModelProperty("The model definition PNG image, sent as a base64 encoded string. If the model does not have a PNG image this should not be set")
    protected String png;

    /**
     * Same rule as svgSet, set by setPng.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    protected boolean pngSet;

    /**
     * False unless the request sets it, in which case the update creates a new version.
     */
    @ApiModelProperty("Whether a new version to be created when updating the model")
    protected boolean newVersion;

    public JsonNode getContent() {
        return content;
    }

    public void setContent(JsonNode content) {
        this.content = content;
    }

    public String getSvg() {
        return svg;
    }

    public void setSvg(String svg) {
        this.svg = svg;
        this.svgSet = true;
    }

    public boolean isSvgSet() {
        return svgSet;
    }

    public String getPng() {
        return png;
    }

    public void setPng(String png) {
        this.png = png;
        this.pngSet = true;
    }

    public boolean isPngSet() {
        return pngSet;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }
}
