/*
 * Stores and sums instance counts in the FLW_LIC_INSTANCE_COUNT table through a JdbcTemplate.
 * insertCounts writes a whole list as one JDBC batch, with InstanceCountBatchSetter filling the
 * parameters row by row. instanceCountsByScopeTypeAndScopeSubTypeWithin aggregates the stored rows
 * for one application and time window. The shared row mapper turns each group into an
 * InstanceCountByScopeTypeAndScopeSubTypeImpl.
 */
package com.jalvibex.license.db;

import com.jalvibex.license.InstanceCount;
import com.jalvibex.license.InstanceCountByScopeTypeAndScopeSubType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class LicenseInstanceCountRepositoryImpl implements LicenseInstanceCountRepository
{

  /**
   * A single shared instance is enough because the mapper holds no state.
   */
  private static final RowMapper<InstanceCountByScopeTypeAndScopeSubType> INSTANCE_COUNT_BY_SCOPE_TYPE_AND_SCOPE_SUB_TYPE_ROW_MAPPER = new InstanceCountByScopeTypeAndScopeSubTypeRowMapper();

  protected final JdbcTemplate jdbcTemplate;
  /**
   * Prepended to the table name with no separator, so the prefix ACT_ yields
   * ACT_FLW_LIC_INSTANCE_COUNT. A null prefix becomes empty.
   */
  protected final String tableNamePrefix;

  public LicenseInstanceCountRepositoryImpl(JdbcTemplate jdbcTemplate)
  {
    this(jdbcTemplate, "");
  }

  public LicenseInstanceCountRepositoryImpl(JdbcTemplate jdbcTemplate, String tableNamePrefix)
  {
    this.jdbcTemplate = jdbcTemplate;
    this.tableNamePrefix = tableNamePrefix != null ? tableNamePrefix : "";
  }

  @Override
  public void insertCounts(List<InstanceCount> counts, String signature, String application)
  {
    // Every row in the batch gets the same signature and application, and the list's size decides
    // how many rows are written.
    this.jdbcTemplate.batchUpdate(
        "insert into "+tableNamePrefix
        +"FLW_LIC_INSTANCE_COUNT(TENANT_ID_, TIMESTAMP_, COUNT_, SCOPE_TYPE_, SCOPE_SUB_TYPE_, SIGNATURE_, APPLICATION_) "
        + "values(?, ?, ?, ?, ?, ?, ?)",
        new InstanceCountBatchSetter(counts, signature, application)
        );
  }

  /**
   * Use a prepared statement to batch store entries rather than individually
   */
  protected static class InstanceCountBatchSetter implements BatchPreparedStatementSetter {

    protected final List<InstanceCount> entries;
    protected final String signature;
    protected final String application;

    protected InstanceCountBatchSetter(List<InstanceCount> entries, String signature, String application) {
      this.entries = entries;
      this.signature = signature;
      this.application = application;
    }

    /**
     * JdbcTemplate calls this for each index below getBatchSize. Parameter positions follow the
     * column order of the insert statement, and signature and application come from the setter
     * rather than the entry.
     */
    @Override
    public void setValues(PreparedStatement preparedStatement, int i) throws SQLException
    {
      InstanceCount entry = entries.get(i);
      preparedStatement.setString(1, entry.getTenantId());
      preparedStatement.setTimestamp(2, Timestamp.from(entry.getTimestamp()));
      preparedStatement.setLong(3, entry.getCount());
      preparedStatement.setString(4, entry.getScopeType());
      preparedStatement.setString(5, entry.getScopeSubType());
      preparedStatement.setString(6, signature);
      preparedStatement.setString(7, application);
    }

    @Override
    public int getBatchSize() {
      return entries.size();
    }
  }

  @Override
  public Collection<InstanceCountByScopeTypeAndScopeSubType> instanceCountsByScopeTypeAndScopeSubTypeWithin(Instant start, Instant end, String application)
  {
    // BETWEEN includes both ends of the window. Rows (A, null, 3), (A, null, 4) and (B, x, 2) give
    // two results: A with 7 and B with 2.
    return jdbcTemplate.query(
        "SELECT SCOPE_TYPE_, SCOPE_SUB_TYPE_, SUM(COUNT_) as SUM_ FROM "+tableNamePrefix+"FLW_LIC_INSTANCE_COUNT"
        + " WHERE APPLICATION_ = ? and TIMESTAMP_ BETWEEN ? and ?"
        + " GROUP BY SCOPE_TYPE_, SCOPE_SUB_TYPE_",
        new Object[]{application, Timestamp.from(start), Timestamp.from(end)},
        INSTANCE_COUNT_BY_SCOPE_TYPE_AND_SCOPE_SUB_TYPE_ROW_MAPPER);
  }

  protected static class InstanceCountByScopeTypeAndScopeSubTypeRowMapper implements RowMapper<InstanceCountByScopeTypeAndScopeSubType>
  {
    @Override
    public InstanceCountByScopeTypeAndScopeSubType mapRow(ResultSet resultSet, int i) throws SQLException
    {
      String scopeType = resultSet.getString("SCOPE_TYPE_");
      String scopeSubType = resultSet.getString("SCOPE_SUB_TYPE_");
      // getLong returns 0 when SUM_ is SQL NULL.
      long total = resultSet.getLong("SUM_");

      return new InstanceCountByScopeTypeAndScopeSubTypeImpl(scopeType, scopeSubType, total);
    }
  }
}
