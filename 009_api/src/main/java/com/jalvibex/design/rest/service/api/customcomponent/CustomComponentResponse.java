/*
 * Response body describing one custom component, as a plain bean with one getter and one setter
 * per field and no logic. Beyond the request fields it adds id, projectKey, state, xmlTag and
 * createdAt. It carries properties as a Jackson JsonNode tree.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.List;

public class CustomComponentResponse {

    protected String id;
    protected String key;
    protected String projectKey;
    protected String name;
    /**
     * The state is a free String rather than an enum, so any value the producer sets passes
     * through unchanged.
     */
    protected String state;
    protected String xmlTag;
    protected String description;
    protected String version;
    protected String icon;
    protected String superId;
    /**
     * An Instant is a point on the UTC timeline with no time zone attached.
     */
    protected Instant createdAt;
    /**
     * The setters for groups and properties store the given objects by reference. A mutable
     * JsonNode, such as an ObjectNode or an ArrayNode, can therefore still change through the
     * caller's own reference.
     */
    protected List<String> groups;
    protected JsonNode properties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getXmlTag() {
        return xmlTag;
    }

    public void setXmlTag(String xmlTag) {
        this.xmlTag = xmlTag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSuperId() {
        return superId;
    }

    public void setSuperId(String superId) {
        this.superId = superId;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public JsonNode getProperties() {
        return properties;
    }

    public void setProperties(JsonNode properties) {
        this.properties = properties;
    }
}
