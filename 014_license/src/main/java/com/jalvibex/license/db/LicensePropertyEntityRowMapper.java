/*
 * Turns the NAME_ and VALUE_ columns of one result row into a LicensePropertyEntity, passing them
 * to its constructor in that order.
 */
package com.jalvibex.license.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class LicensePropertyEntityRowMapper implements RowMapper<LicensePropertyEntity> {
    @Override
    public LicensePropertyEntity mapRow(ResultSet resultSet, int i) throws SQLException {
        return new LicensePropertyEntity(resultSet.getString("NAME_"),
                resultSet.getString("VALUE_"));
    }
}
