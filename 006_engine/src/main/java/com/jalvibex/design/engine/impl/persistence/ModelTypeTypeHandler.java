/*
 * Maps ModelType to and from an integer column for MyBatis: writes go through dbCode and reads go
 * through ModelType.fromDbCode.
 */
package com.jalvibex.design.engine.impl.persistence;

import com.jalvibex.design.engine.api.ModelType;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a model type as its integer db code. A null column reads as bpmn.
 */
public class ModelTypeTypeHandler extends BaseTypeHandler<ModelType> {

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, ModelType parameter, JdbcType jdbcType) throws SQLException {
        // BaseTypeHandler calls this only for a non-null type and writes SQL NULL itself
        // otherwise, so the parameter needs no check here.
        ps.setInt(i, parameter.dbCode());
    }

    @Override
    public ModelType getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toModelType(rs.getObject(columnName));
    }

    @Override
    public ModelType getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toModelType(rs.getObject(columnIndex));
    }

    @Override
    public ModelType getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return toModelType(cs.getObject(columnIndex));
    }

    protected ModelType toModelType(Object dbCode) {
        // Reading with getObject and casting to Number accepts whatever numeric class the driver
        // returns; for example, a BigDecimal 2 gives intValue 2. A non-numeric column value would
        // fail the cast.
        return ModelType.fromDbCode(dbCode != null ? ((Number) dbCode).intValue() : null);
    }
}
