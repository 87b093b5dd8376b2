/*
 * Reads only ID_ and CREATION_TIME_ and yields a LicenseEntity whose resource is null. The
 * repository queries that leave out the license bytes use it.
 */
package com.jalvibex.license.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class LicenseEntityWithoutResourceRowMapper implements RowMapper<LicenseEntity> {
    @Override
    public LicenseEntity mapRow(ResultSet resultSet, int i) throws SQLException {
        return new LicenseEntity(resultSet.getString("ID_"),
                resultSet.getDate("CREATION_TIME_"));
    }
}
