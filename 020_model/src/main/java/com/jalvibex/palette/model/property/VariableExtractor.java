/*
 * Plain holder for an extractor description: a type string, a Jackson JSON configuration tree and
 * the names of two properties, each read and written through getters and setters.
 */
package com.jalvibex.palette.model.property;

import com.fasterxml.jackson.databind.JsonNode;

public class VariableExtractor {

    protected String type;
    protected JsonNode configuration;
    protected String nameProperty;
    protected String scopeProperty;

    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public JsonNode getConfiguration() {
        return configuration;
    }
    
    /**
     * No configuration gives null; otherwise Jackson's asText(null) is used, which yields a scalar
     * node's text value, not a JSON serialization of the node.
     */
    public String getConfigurationAsString() {
        return configuration != null ? configuration.asText(null) : null;
    }
    
    public void setConfiguration(JsonNode configuration) {
        this.configuration = configuration;
    }
    
    public String getNameProperty() {
        return nameProperty;
    }
    
    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
    
    public String getScopeProperty() {
        return scopeProperty;
    }

    public void setScopeProperty(String scopeProperty) {
        this.scopeProperty = scopeProperty;
    }
    
    /**
     * Leaves out the configuration tree, so output shows only the three string fields.
     */
    @Override
    public String toString() {
        return "VariableExtractor [type=" + type + ", nameProperty=" + nameProperty + ", scopeProperty=" + scopeProperty + "]";
    }
}
