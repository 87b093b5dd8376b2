/*
 * Creates, upgrades, checks or drops the license module's tables using Flowable's script-based
 * schema manager, supplying the table names, version property name and script folder it needs.
 * initSchema opens a Spring transaction on the data source and picks the operation from a setting
 * string. The update path reads the stored version from the property table, or from the changelog
 * table when that gives none, then runs numbered upgrade scripts up to engine version 5. Database
 * type and connections come from the database configuration, and the shorter constructor turns
 * schema locking off.
 */
package com.jalvibex.license.db.schema;

import javax.sql.DataSource;

import org.flowable.common.engine.impl.db.EngineSqlScriptBasedDbSchemaManager;
import org.flowable.common.engine.impl.db.SchemaManagerDatabaseConfiguration;
import org.flowable.common.engine.impl.db.SchemaManagerLockConfiguration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class LicenseSchemaManager extends EngineSqlScriptBasedDbSchemaManager {

    protected static final String LICENSE_DB_SCHEMA_LOCK_NAME = "licenseDbSchemaLock";

    protected final DataSource dataSource;
    protected final SchemaManagerDatabaseConfiguration databaseConfiguration;

    public LicenseSchemaManager(DataSource dataSource, SchemaManagerDatabaseConfiguration databaseConfiguration) {
        // Uses the shared lock configuration whose isUseLockForDatabaseSchemaUpdate returns false,
        // so no lock manager is supplied.
        this(dataSource, databaseConfiguration, LicenseSchemaManagerLockConfiguration.INSTANCE);
    }

    public LicenseSchemaManager(DataSource dataSource, SchemaManagerDatabaseConfiguration databaseConfiguration, SchemaManagerLockConfiguration lockConfiguration) {
        // "license" is the component name passed to the base class; the same word is later passed
        // as the component when upgrade resources are looked up.
        super("license", lockConfiguration);
        this.dataSource = dataSource;
        this.databaseConfiguration = databaseConfiguration;
    }

    @Override
    protected SchemaManagerDatabaseConfiguration getDatabaseConfiguration() {
        return databaseConfiguration;
    }

    @Override
    protected String getPropertyTable() {
        return "FLW_LIC_PROPERTY";
    }

    @Override
    protected String getEngineVersion() {
        return "5";
    }

    @Override
    protected String getSchemaVersionPropertyName() {
        return "license.schema.version";
    }

    @Override
    protected String getDbSchemaLockName() {
        return LICENSE_DB_SCHEMA_LOCK_NAME;
    }

    @Override
    protected String getEngineTableName() {
        return "FLW_LIC_LICENSE";
    }

    @Override
    protected String getChangeLogTableName() {
        return "FLW_LIC_DATABASECHANGELOG";
    }

    @Override
    protected String getDbVersionForChangelogVersion(String changeLogVersion) {
        // The changelog version string is used unchanged as the database version, so it must hold
        // a plain integer such as "4" for the comparison in schemaUpdateInLock.
        return changeLogVersion;
    }

    @Override
    protected String schemaUpdateInLock() {
        String feedback = null;
        boolean isUpgradeNeeded = false;
        boolean isEngineTablePresent = isEngineTablePresent();
        ChangeLogVersion changeLogVersion = null;
        String dbVersion = null;

        if (isEngineTablePresent) {
            // We need to do the check to see if the dbVersion table is available
            if (isTablePresent("FLW_LIC_PROPERTY")) {
                // The property table may be absent even when the license table exists, so the
                // stored version is only read after checking for it.
                dbVersion = getDbVersion();
            }

            // When no version comes from the property table, the changelog table's version is used
            // instead.
            if (dbVersion == null) {
                changeLogVersion = getChangeLogVersion();
                dbVersion = changeLogVersion.dbVersion();
            }

        }

        // Compares as integers, not strings. With engine version "5" and a stored "3" an upgrade
        // is needed; a stored "5" or higher leaves feedback null.
        if (isEngineTablePresent && (Integer.valueOf(getEngineVersion())) > Integer.valueOf(dbVersion)) {
            isUpgradeNeeded = true;
        }

        if (isUpgradeNeeded) {
            dbSchemaUpgrade(context, dbVersion);
            feedback = "upgraded Flowable from " + dbVersion + " to " + getEngineVersion();

        } else if (!isEngineTablePresent) {
            // Fresh database: the full create scripts run and feedback stays null, because only
            // upgrades report a message.
            dbSchemaCreateEngine();
        }

        return feedback;

    }

    protected void dbSchemaUpgrade(String component, String engineDbVersion) {
        logger.info("upgrading flowable {} schema from {} to {}", component, engineDbVersion, getEngineVersion());

        // Both versions must parse as integers, or Integer.valueOf throws NumberFormatException.
        int currentEngineVersion = Integer.valueOf(engineDbVersion);
        int latestLicenseVersion = Integer.valueOf(getEngineVersion());
        // Goes one step at a time. From 3 to 5 this runs upgradestep.3.to.4 and then
        // upgradestep.4.to.5.
        for (int i = currentEngineVersion; i < latestLicenseVersion; i++) {
            int nextVersion = i + 1;
            logger.info("Upgrade needed: {} -> {}. Looking for schema update resource for component '{}'", i, nextVersion, component);
            String databaseType = databaseConfiguration.getDatabaseType();
            // For each step, the script for the detected database type runs first, then the one
            // shared by all databases.
            executeSchemaResource("upgrade", component,
                    getResourceForDbOperation("upgrade", "upgradestep." + i + ".to." + nextVersion, component, databaseType), true);
            executeSchemaResource("upgrade", component,
                    getResourceForDbOperation("upgrade", "upgradestep." + i + ".to." + nextVersion, component, "all"), true);

        }
    }

    @Override
    protected String getResourcesRootDirectory() {
        return "com/jalvibex/license/db/";
    }

    public void initSchema(String databaseSchemaUpdate) {
        // A transaction manager is built on the data source so the whole operation runs in one
        // transaction. The database configuration's getConnection throws when no transaction is
        // active.
        PlatformTransactionManager transactionManager = new DataSourceTransactionManager(dataSource);
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        transactionTemplate.executeWithoutResult(status -> {
            // "drop-create" first drops the schema and then also matches the create branch below,
            // so the schema is rebuilt. "create-drop" only creates here, and any other value,
            // including null, does nothing.
            if ("drop-create".equals(databaseSchemaUpdate)) {
                schemaDrop();
            }
            if ("true".equals(databaseSchemaUpdate)) {
                schemaUpdate();
            } else if ("false".equals(databaseSchemaUpdate)) {
                schemaCheckVersion();
            } else if ("create-drop".equals(databaseSchemaUpdate) || "drop-create".equals(databaseSchemaUpdate) || "create".equals(databaseSchemaUpdate)) {
                schemaCreate();
            }
        });
    }

}
