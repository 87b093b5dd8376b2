/*
 * Holds a table name and its columns in insertion order, which is the order the converter writes
 * them. Both string overloads build a Column with the given type and pass it to addColumn(Column);
 * addPrimaryColumn also sets the primary key flag first. The exists precondition stays off until
 * setAddExistsPreCondition(true) is called.
 */
package com.jalvibex.design.liquibase.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A createTable change. With the exists precondition, the change is skipped when the table is
 * already there.
 */
public class CreateTable {

    protected final String name;
    protected final List<Column> columns = new ArrayList<>();
    protected boolean addExistsPreCondition;

    public CreateTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public void addColumn(String name, String type) {
        Column column = new Column(name);
        column.setType(type);
        addColumn(column);
    }

    public void addPrimaryColumn(String name, String type) {
        Column column = new Column(name);
        column.setType(type);
        column.setPrimaryKey(true);
        addColumn(column);
    }

    public boolean isAddExistsPreCondition() {
        return addExistsPreCondition;
    }

    public void setAddExistsPreCondition(boolean addExistsPreCondition) {
        this.addExistsPreCondition = addExistsPreCondition;
    }
}
