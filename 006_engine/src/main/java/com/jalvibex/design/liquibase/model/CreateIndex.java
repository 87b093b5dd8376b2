package com.jalvibex.design.liquibase.model;

import java.util.List;

/**
 * A createIndex change over the named columns of a table.
 */
public record CreateIndex(String indexName, String tableName, List<String> columnNames) {
}
