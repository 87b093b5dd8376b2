/*
 * Response bean describing one tool: its name, title, description and a list of input parameters.
 */
package com.jalvibex.design.rest.service.api.model.service.mcp;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * NON_NULL makes Jackson leave out any of the four fields that is null, so a tool without
 * parameters has no inputParameters key at all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class McpToolInfoResponse {

    protected String name;
    protected String title;
    protected String description;
    protected List<Parameter> inputParameters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Parameter> getInputParameters() {
        return inputParameters;
    }

    public void setInputParameters(List<Parameter> inputParameters) {
        this.inputParameters = inputParameters;
    }

    /**
     * Immutable parameter description; required is a primitive, so it is always present and false
     * unless given.
     */
    public record Parameter(String name, String type, boolean required, String description) {
    }
}
