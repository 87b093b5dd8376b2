/*
 * Holds a change set's id and author plus two ordered lists of createTable and createIndex
 * changes. The getters return the live lists, so adding through them has the same effect as the
 * add methods. The converter writes all tables of a set before its indexes.
 */
package com.jalvibex.design.liquibase.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A change set creating tables and indexes.
 */
public class ChangeSet {

    protected final String id;
    protected final String author;
    protected final List<CreateTable> createTables = new ArrayList<>();
    protected final List<CreateIndex> createIndexes = new ArrayList<>();

    public ChangeSet(String id, String author) {
        this.id = id;
        this.author = author;
    }

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public List<CreateTable> getCreateTables() {
        return createTables;
    }

    public void addCreateTable(CreateTable createTable) {
        createTables.add(createTable);
    }

    public List<CreateIndex> getCreateIndexes() {
        return createIndexes;
    }

    public void addCreateIndex(CreateIndex createIndex) {
        createIndexes.add(createIndex);
    }
}
