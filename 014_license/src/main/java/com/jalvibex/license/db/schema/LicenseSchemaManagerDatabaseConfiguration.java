/*
 * Gives the schema manager the database type and JDBC connections for one DataSource, plus
 * table-prefix, catalog and schema settings. The type is found once through Flowable's DbUtil and
 * then cached, unless it was set beforehand. Connections come from Spring's DataSourceUtils, so
 * they join the transaction already bound to the thread, such as the one
 * LicenseSchemaManager.initSchema opens.
 */
package com.jalvibex.license.db.schema;

import java.sql.Connection;

import javax.sql.DataSource;

import org.flowable.common.engine.impl.db.SchemaManagerDatabaseConfiguration;
import org.flowable.common.engine.impl.util.DbUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class LicenseSchemaManagerDatabaseConfiguration implements SchemaManagerDatabaseConfiguration {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final DataSource dataSource;
    protected String databaseType;
    /**
     * Never null: both the default and the setter use an empty string for "no prefix".
     */
    protected String databaseTablePrefix = "";
    protected boolean tablePrefixIsSchema;
    protected String databaseCatalog;
    protected String databaseSchema;

    public LicenseSchemaManagerDatabaseConfiguration(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getDatabaseType() {
        // Detected lazily on first use, which opens a connection; calling setDatabaseType
        // beforehand skips the detection.
        if (databaseType == null) {
            databaseType = DbUtil.determineDatabaseType(dataSource, logger);
        }

        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public String getDatabaseTablePrefix() {
        return databaseTablePrefix;
    }

    public void setDatabaseTablePrefix(String databaseTablePrefix) {
        this.databaseTablePrefix = databaseTablePrefix == null ? "" : databaseTablePrefix;
    }

    public boolean isTablePrefixIsSchema() {
        return tablePrefixIsSchema;
    }

    public void setTablePrefixIsSchema(boolean tablePrefixIsSchema) {
        this.tablePrefixIsSchema = tablePrefixIsSchema;
    }

    public String getDatabaseCatalog() {
        return databaseCatalog;
    }

    public void setDatabaseCatalog(String databaseCatalog) {
        this.databaseCatalog = databaseCatalog;
    }

    public String getDatabaseSchema() {
        return databaseSchema;
    }

    public void setDatabaseSchema(String databaseSchema) {
        this.databaseSchema = databaseSchema;
    }

    @Override
    public Connection getConnection() {
        // A connection is only handed out inside an active Spring transaction, and it is the one
        // bound to that transaction, so schema scripts commit or roll back together.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            return DataSourceUtils.getConnection(dataSource);

        } else {
            throw new IllegalStateException("Cannot be invoked outside of a transaction");
        }
    }

}
