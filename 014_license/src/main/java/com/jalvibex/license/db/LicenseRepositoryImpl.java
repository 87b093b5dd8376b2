/*
 * Implements LicenseRepository with plain SQL on the FLW_LIC_LICENSE table through a JdbcTemplate,
 * with an optional prefix on the table name. The plain finders select only id and creation time
 * through LicenseEntityWithoutResourceRowMapper. The WithResource finders add RESOURCE_BYTES_ and
 * use LicenseEntityRowMapper.
 */
package com.jalvibex.license.db;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class LicenseRepositoryImpl implements LicenseRepository {

    private final JdbcTemplate jdbcTemplate;
    private final String tableNamePrefix;

    public LicenseRepositoryImpl(JdbcTemplate jdbcTemplate) {
        this(jdbcTemplate, "");
    }

    public LicenseRepositoryImpl(JdbcTemplate jdbcTemplate, String tableNamePrefix) {
        this.jdbcTemplate = jdbcTemplate;
        this.tableNamePrefix = tableNamePrefix != null ? tableNamePrefix : "";
    }

    @Override
    public List<LicenseEntity> findAll() {
        return jdbcTemplate.query("select ID_, CREATION_TIME_ from " + tableNamePrefix + "FLW_LIC_LICENSE", new LicenseEntityWithoutResourceRowMapper());
    }

    @Override
    public List<LicenseEntity> findAllWithResource() {
        return jdbcTemplate.query("select ID_, RESOURCE_BYTES_, CREATION_TIME_ from " + tableNamePrefix + "FLW_LIC_LICENSE", new LicenseEntityRowMapper());
    }

    @Override
    public LicenseEntity findById(String id) {
        // queryForObject does not return null. It throws EmptyResultDataAccessException when no
        // row matches and IncorrectResultSizeDataAccessException when several rows match.
        return jdbcTemplate.queryForObject(
                "select ID_, CREATION_TIME_ from " + tableNamePrefix + "FLW_LIC_LICENSE where ID_ = ?",
                new Object[]{id},
                new LicenseEntityWithoutResourceRowMapper());
    }

    @Override
    public LicenseEntity findByIdWithResource(String id) {
        return jdbcTemplate.queryForObject(
                "select ID_, RESOURCE_BYTES_, CREATION_TIME_ from " + tableNamePrefix + "FLW_LIC_LICENSE where ID_ = ?",
                new Object[]{id},
                new LicenseEntityRowMapper());
    }

    @Override
    public int addLicense(LicenseEntity licenseEntity) {
        // The insert names no columns, so values land in the table's column order, which must be
        // id, resource bytes, creation time. Returns the number of rows inserted.
        return jdbcTemplate.update(
                "INSERT INTO " + tableNamePrefix + "FLW_LIC_LICENSE VALUES (?, ?, ?)",
                licenseEntity.getId(), licenseEntity.getResource(), licenseEntity.getCreationTime());
    }

    @Override
    public int removeLicense(String id) {
        return jdbcTemplate.update(
                "DELETE FROM " + tableNamePrefix + "FLW_LIC_LICENSE where ID_ = ?",
                id);
    }

    @Override
    public int removeAll() {
        // Deletes every license row and returns how many were removed. LicenseStoreServiceImpl
        // calls it before each insert.
        return jdbcTemplate.update("DELETE FROM " + tableNamePrefix + "FLW_LIC_LICENSE");
    }
}
