/*
 * Stores an optional logical file path, properties and change sets, keeping properties and change
 * sets in insertion order. addProperty is addDbmsProperty with a null dbms, which the converter
 * then leaves out, as it does a null logical file path. There is no add method for change sets;
 * they are appended through the list returned by getChangeSets.
 */
package com.jalvibex.design.liquibase.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Liquibase change log: properties (optionally per DBMS) followed by change sets.
 */
public class DatabaseChangeLog {

    protected String logicalFilePath;
    protected final List<Property> properties = new ArrayList<>();
    protected final List<ChangeSet> changeSets = new ArrayList<>();

    public String getLogicalFilePath() {
        return logicalFilePath;
    }

    public void setLogicalFilePath(String logicalFilePath) {
        this.logicalFilePath = logicalFilePath;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void addProperty(String name, String value) {
        addDbmsProperty(name, value, null);
    }

    public void addDbmsProperty(String name, String value, String dbms) {
        properties.add(new Property(name, value, dbms));
    }

    public List<ChangeSet> getChangeSets() {
        return changeSets;
    }

    public record Property(String name, String value, String dbms) {
    }
}
