package com.jalvibex.design.rest.service.api.model.query;

import java.util.Map;

/**
 * The template content to render and the payload it is rendered against.
 */
public class QueryTemplatePreviewRequest {

    protected String content;
    protected Map<String, Object> payload;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }
}
