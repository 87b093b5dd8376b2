/*
 * Maps a license row, including RESOURCE_BYTES_, into a LicenseEntity. The repository's
 * WithResource queries use this mapper, so their select lists must name all three columns.
 */
package com.jalvibex.license.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class LicenseEntityRowMapper implements RowMapper<LicenseEntity> {
    @Override
    public LicenseEntity mapRow(ResultSet resultSet, int i) throws SQLException {
        return new LicenseEntity(resultSet.getString("ID_"),
                resultSet.getBytes("RESOURCE_BYTES_"),
                resultSet.getDate("CREATION_TIME_"));
    }
}
