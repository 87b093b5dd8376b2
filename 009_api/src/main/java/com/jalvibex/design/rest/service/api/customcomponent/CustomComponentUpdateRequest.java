/*
 * Request body for changing a custom component, held as a mutable bean with no checks. It has no
 * key field, so this body cannot carry a key change. Unlike the create request, it does carry
 * properties.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public class CustomComponentUpdateRequest {

    protected String name;
    protected String description;
    protected String version;
    protected String superId;
    protected String icon;
    protected List<String> groups;
    /**
     * Null when never set. Any JSON shape fits here (an object, an array or a scalar) because
     * nothing in this class checks the node's type.
     */
    protected JsonNode properties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getSuperId() {
        return superId;
    }

    public void setSuperId(String superId) {
        this.superId = superId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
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
