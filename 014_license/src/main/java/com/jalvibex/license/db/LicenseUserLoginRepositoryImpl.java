/*
 * Records user logins in FLW_LIC_USER_LOGIN and counts distinct users over a time window.
 * insertLogins writes a whole list as one JDBC batch through UserLoginBatchSetter and stamps each
 * row with the given application. The two counting queries differ in what counts as one user.
 * Across all tenants, a user id found in two tenants counts twice. The tenant variant counts user
 * ids within one tenant, or within the rows that have no tenant.
 */
package com.jalvibex.license.db;

import com.jalvibex.license.UserLogin;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StringUtils;

public class LicenseUserLoginRepositoryImpl implements LicenseUserLoginRepository {

    protected final JdbcTemplate jdbcTemplate;
    /**
     * Prepended to the table name as it stands; a null prefix becomes empty.
     */
    protected final String tableNamePrefix;

    public LicenseUserLoginRepositoryImpl(JdbcTemplate jdbcTemplate) {
        this(jdbcTemplate, "");
    }

    public LicenseUserLoginRepositoryImpl(JdbcTemplate jdbcTemplate, String tableNamePrefix) {
        this.jdbcTemplate = jdbcTemplate;
        this.tableNamePrefix = tableNamePrefix != null ? tableNamePrefix : "";
    }

    @Override
    public void insertLogins(List<UserLogin> logins, String application) {
        jdbcTemplate.batchUpdate(
                "insert into " + tableNamePrefix
                        + "FLW_LIC_USER_LOGIN(USER_ID_, TENANT_ID_, TIMESTAMP_, APPLICATION_) "
                        + "values(?, ?, ?, ?)",
                new UserLoginBatchSetter(logins, application));
    }

    /**
     * Use a prepared statement to batch store entries rather than individually
     */
    protected static class UserLoginBatchSetter implements BatchPreparedStatementSetter {

        protected List<UserLogin> entries;
        protected final String application;

        public UserLoginBatchSetter(List<UserLogin> logins, String application) {
            this.entries = logins;
            this.application = application;
        }

        /**
         * JdbcTemplate calls this for each index below getBatchSize. The four parameters follow
         * USER_ID_, TENANT_ID_, TIMESTAMP_ and APPLICATION_ in the insert.
         */
        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            UserLogin entry = entries.get(i);
            ps.setString(1, entry.getUserId());
            ps.setString(2, entry.getTenantId());
            ps.setTimestamp(3, Timestamp.from(entry.getTimestamp()));
            ps.setString(4, application);
        }

        @Override
        public int getBatchSize() {
            return entries.size();
        }
    }

    @Override
    public long uniqueUserLoginsWithin(Instant start, Instant end, String application) {
        // Counts distinct (user, tenant) pairs, with BETWEEN including both ends. Logins (u1, t1),
        // (u1, t1), (u1, t2) and (u2, null) give 3. RES names the derived table, which several
        // databases require.
        Long uniqueLogins = jdbcTemplate.queryForObject(
                "SELECT COUNT(1) FROM ("
                        + " SELECT DISTINCT USER_ID_, TENANT_ID_ FROM " + tableNamePrefix + "FLW_LIC_USER_LOGIN"
                        + "   WHERE APPLICATION_ = ? AND TIMESTAMP_ BETWEEN ? and ?"
                        + ") RES",
                Long.class,
                application, Timestamp.from(start), Timestamp.from(end));
        // Guards against a null result so that unboxing to long cannot fail.
        return uniqueLogins != null ? uniqueLogins : 0;
    }

    @Override
    public long uniqueUserLoginsWithin(Instant start, Instant end, String application, String tenantId) {
        Long uniqueLogins;
        // hasText is false for null, empty and whitespace-only ids. All of these match rows whose
        // TENANT_ID_ is empty or NULL, so logins stored without a tenant are found either way.
        if (!StringUtils.hasText(tenantId)) {
            uniqueLogins = jdbcTemplate.queryForObject(
                    "SELECT COUNT(DISTINCT USER_ID_) FROM " + tableNamePrefix + "FLW_LIC_USER_LOGIN"
                            + " WHERE APPLICATION_ = ? AND TIMESTAMP_ BETWEEN ? and ? AND (TENANT_ID_ = '' OR TENANT_ID_ IS NULL)",
                    Long.class,
                    application, Timestamp.from(start), Timestamp.from(end));
        } else {
            // COUNT(DISTINCT USER_ID_) skips NULL user ids, so such logins add nothing to the
            // count.
            uniqueLogins = jdbcTemplate.queryForObject(
                    "SELECT COUNT(DISTINCT USER_ID_) FROM " + tableNamePrefix + "FLW_LIC_USER_LOGIN"
                            + " WHERE APPLICATION_ = ? AND TIMESTAMP_ BETWEEN ? and ? AND TENANT_ID_ = ?",
                    Long.class,
                    application, Timestamp.from(start), Timestamp.from(end),
                    tenantId);
        }

        return uniqueLogins != null ? uniqueLogins : 0;
    }
}
