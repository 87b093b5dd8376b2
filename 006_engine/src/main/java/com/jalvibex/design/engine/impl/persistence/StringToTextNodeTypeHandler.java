/*
 * Maps Jackson text nodes to a text column. The node's string is written as is, and any string
 * that is read is wrapped back in a TextNode without parsing.
 */
package com.jalvibex.design.engine.impl.persistence;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

import com.fasterxml.jackson.databind.node.TextNode;

/**
 * Stores a text node, such as the XML of a liquibase model, as its plain text.
 */
public class StringToTextNodeTypeHandler extends BaseTypeHandler<TextNode> {

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, TextNode parameter, JdbcType jdbcType) throws SQLException {
        // asText gives the bare string, so no JSON quotes or escapes are stored.
        ps.setString(i, parameter.asText());
    }

    @Override
    public TextNode getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toTextNode(rs.getString(columnName));
    }

    @Override
    public TextNode getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toTextNode(rs.getString(columnIndex));
    }

    @Override
    public TextNode getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return toTextNode(cs.getString(columnIndex));
    }

    protected TextNode toTextNode(String text) {
        // No parsing happens, so XML or any other non-JSON text reads back unchanged; only a null
        // column gives null.
        return text != null ? TextNode.valueOf(text) : null;
    }
}
