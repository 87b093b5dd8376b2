/*
 * Response bean for a tool call: an error flag, a list of typed text items and an optional
 * structured result of any shape.
 */
package com.jalvibex.design.rest.service.api.model.service.mcp;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * NON_NULL makes Jackson omit content and structuredContent when null; error is a primitive, so it
 * is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class McpInvokeToolResponse {

    protected boolean error;
    protected List<Content> content;
    protected Object structuredContent;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public List<Content> getContent() {
        return content;
    }

    public void setContent(List<Content> content) {
        this.content = content;
    }

    public Object getStructuredContent() {
        return structuredContent;
    }

    public void setStructuredContent(Object structuredContent) {
        this.structuredContent = structuredContent;
    }

    /**
     * Each item is an immutable type and text pair that compares equal by both components.
     */
    public record Content(String type, String text) {
    }
}
