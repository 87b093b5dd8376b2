/*
 * Maps Flowable variable types to a string column. A type is written as its type name and read
 * back by looking that name up in the VariableTypes given at construction.
 */
package com.jalvibex.design.engine.impl.persistence;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;
import org.flowable.variable.api.types.VariableType;
import org.flowable.variable.api.types.VariableTypes;

/**
 * Stores a variable type by its type name and looks it up in the engine's variable types when read.
 */
public class MybatisVariableTypeHandler implements TypeHandler<VariableType> {

    /**
     * Fixed for each handler, so names resolve only against the types registered in this instance.
     */
    protected final VariableTypes variableTypes;

    public MybatisVariableTypeHandler(VariableTypes variableTypes) {
        this.variableTypes = variableTypes;
    }

    @Override
    public void setParameter(PreparedStatement ps, int i, VariableType parameter, JdbcType jdbcType) throws SQLException {
        // This class implements TypeHandler directly rather than extending BaseTypeHandler, so
        // null also arrives here, and a null type is written as a null string.
        ps.setString(i, parameter != null ? parameter.getTypeName() : null);
    }

    @Override
    public VariableType getResult(ResultSet rs, String columnName) throws SQLException {
        return toVariableType(rs.getString(columnName));
    }

    @Override
    public VariableType getResult(ResultSet rs, int columnIndex) throws SQLException {
        return toVariableType(rs.getString(columnIndex));
    }

    @Override
    public VariableType getResult(CallableStatement cs, int columnIndex) throws SQLException {
        return toVariableType(cs.getString(columnIndex));
    }

    protected VariableType toVariableType(String typeName) {
        // A null column returns null without a lookup; only non-null names are passed to
        // getVariableType.
        return typeName != null ? variableTypes.getVariableType(typeName) : null;
    }
}
