/*
 * A column with a fixed name and a settable type and primary key flag. A null type makes the
 * converter omit the type attribute, and the flag alone decides whether constraints are written.
 */
package com.jalvibex.design.liquibase.model;

/**
 * A table column; a primary key column is also not nullable.
 */
public class Column {

    protected final String name;
    protected String type;
    protected boolean primaryKey;

    public Column(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
