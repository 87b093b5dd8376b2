package com.jalvibex.design.engine.impl.persistence;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a package type as the db code of its package model type, so it can also be read from a
 * model's type column. Types that are no package read as null.
 */
public class PackageTypeTypeHandler extends BaseTypeHandler<PackageType> {

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, PackageType parameter, JdbcType jdbcType) throws SQLException {
        ps.setInt(i, parameter.modelType().dbCode());
    }

    @Override
    public PackageType getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toPackageType(rs.getObject(columnName));
    }

    @Override
    public PackageType getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toPackageType(rs.getObject(columnIndex));
    }

    @Override
    public PackageType getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return toPackageType(cs.getObject(columnIndex));
    }

    protected PackageType toPackageType(Object dbCode) {
        return dbCode != null ? PackageType.from(ModelType.fromDbCode(((Number) dbCode).intValue())) : null;
    }
}
