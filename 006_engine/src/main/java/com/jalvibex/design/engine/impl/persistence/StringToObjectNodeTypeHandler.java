/*
 * Maps Jackson nodes to a text column. Writes turn a node into a string, and reads parse the
 * string with the ObjectMapper given at construction.
 */
package com.jalvibex.design.engine.impl.persistence;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.flowable.common.engine.api.FlowableException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stores a JSON node as its JSON text and parses it back when read. A text node is stored as its
 * plain text, the way liquibase content is kept.
 */
public class StringToObjectNodeTypeHandler extends BaseTypeHandler<JsonNode> {

    protected final ObjectMapper objectMapper;

    public StringToObjectNodeTypeHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, JsonNode parameter, JdbcType jdbcType) throws SQLException {
        // Example: a text node holding abc is written as abc, whereas toString would give "abc"
        // with quotes; an object node such as {"a":1} is written as its JSON text.
        ps.setString(i, parameter.isTextual() ? parameter.asText() : parameter.toString());
    }

    @Override
    public JsonNode getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toJsonNode(rs.getString(columnName));
    }

    @Override
    public JsonNode getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toJsonNode(rs.getString(columnIndex));
    }

    @Override
    public JsonNode getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return toJsonNode(cs.getString(columnIndex));
    }

    protected JsonNode toJsonNode(String json) {
        // A null column gives a null node rather than a JSON null node or a missing node.
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readTree(json);
        } catch (JsonProcessingException e) {
            // Parse errors become an unchecked FlowableException, so callers reading the column
            // face no checked Jackson exception.
            throw new FlowableException("Could not read model content as JSON", e);
        }
    }
}
