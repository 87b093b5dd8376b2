/*
 * Manages the design engine's database schema on top of the shared script-based manager. On update
 * it reads the current schema version, from the property table or else from the changelog, and
 * only then takes the optional schema lock. Under the lock it either upgrades one version at a
 * time through SQL resources or creates the tables when the engine table is absent. It also maps
 * the suffixed changelog versions to plain numbers.
 */
package com.jalvibex.design.engine.impl.db;

import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.flowable.common.engine.api.lock.LockManager;
import org.flowable.common.engine.impl.db.EngineSchemaManagerLockConfiguration;
import org.flowable.common.engine.impl.db.EngineSqlScriptBasedDbSchemaManager;

public class DesignDbSchemaManager extends EngineSqlScriptBasedDbSchemaManager {

    /**
     * Exposed through getDbSchemaLockName, which schemaUpdate uses to get the lock manager from
     * the lock configuration.
     */
    protected static final String DESIGN_DB_SCHEMA_LOCK_NAME = "designDbSchemaLock";

    public DesignDbSchemaManager() {
        // The method reference lets the lock configuration look up the design engine configuration
        // from the current command context when it needs it.
        super("design", new EngineSchemaManagerLockConfiguration(CommandContextUtil::getDesignEngineConfiguration));
    }

    @Override
    protected String getPropertyTable() {
        return "FLW_DE_PROPERTY";
    }
    
    @Override
    protected String getEngineVersion() {
        // Target version for upgrades: schemaUpdate and dbSchemaUpgrade both parse it with
        // Integer.valueOf, so it must stay numeric.
        return "77";
    }
    
    @Override
    protected String getSchemaVersionPropertyName() {
        return "design.schema.version";
    }

    @Override
    protected String getDbSchemaLockName() {
        return DESIGN_DB_SCHEMA_LOCK_NAME;
    }

    @Override
    protected String getEngineTableName() {
        return "ACT_DE_MODEL";
    }

    @Override
    protected String getChangeLogTableName() {
        return "ACT_DE_DATABASECHANGELOG";
    }

    @Override
    protected String getDbVersionForChangelogVersion(String changeLogVersion) {
        // Suffixed changelog versions must become plain numbers, or the Integer.valueOf calls in
        // schemaUpdate and dbSchemaUpgrade would fail; for example "11mssql" gives "11", and any
        // other value is returned unchanged.
        if ("11mssql".equals(changeLogVersion)) {
            return "11";
        } else if ("52-multi-tenant".equals(changeLogVersion)) {
            return "52";
        }
        return changeLogVersion;
    }
    
    @Override
    protected String getResourcesRootDirectory() {
        return "com/jalvibex/design/db/";
    }

    @Override
    protected int getChangeLogVersionOrder(String changeLogVersion) {
        // Gives the suffixed variants the same ordering rank as their plain version; every other
        // version is ranked by the superclass.
        if ("11mssql".equals(changeLogVersion)) {
            return 11;
        } else if ("52-multi-tenant".equals(changeLogVersion)) {
            return 52;
        }
        return super.getChangeLogVersionOrder(changeLogVersion);
    }
    
    @Override
    public String schemaUpdate() {
        String feedback = null;
        boolean isUpgradeNeeded = false;
        boolean isEngineTablePresent = isEngineTablePresent();
        ChangeLogVersion changeLogVersion = null;
        String dbVersion = null;

        if (isEngineTablePresent) {
            // A version stored in the property table wins; if the table is absent or returns no
            // value, the changelog version is used instead.
            if (isTablePresent(getPropertyTable())) {
                dbVersion = getDbVersion();
            }
            if (dbVersion == null) {
                changeLogVersion = getChangeLogVersion();
                dbVersion = changeLogVersion.dbVersion();
            }
        }

        // Take (and wait for) lock, after the check above.
        LockManager lockManager = null;
        // The lock is optional; when it is configured, this blocks up to the configured wait time
        // so that concurrent nodes do not run the scripts at the same time.
        if (lockConfiguration.isUseLockForDatabaseSchemaUpdate()) {
            lockManager = lockConfiguration.getLockManager(getDbSchemaLockName());
            lockManager.waitForLock(lockConfiguration.getSchemaLockWaitTime());
        }

        try {

            if (isEngineTablePresent) {
                // For example, a stored version of "54" against "77" marks an upgrade; an equal
                // version leaves the flag false and nothing runs.
                if (Integer.valueOf(getEngineVersion()) > Integer.valueOf(dbVersion)) {
                    isUpgradeNeeded = true;
                }
            }

            // When no upgrade is needed and the tables exist, nothing is executed and null is
            // returned; creating the schema also returns null.
            if (isUpgradeNeeded) {
                dbSchemaUpgrade(context, dbVersion);
                feedback = "upgraded Flowable from " + dbVersion + " to " + getEngineVersion();
            } else if (!isEngineTablePresent) {
                dbSchemaCreateEngine();
            }

            return feedback;

        } finally {
            // Released in finally so that a failing script does not leave the lock held.
            if (lockManager != null) {
                lockManager.releaseLock();
            }
        }
    }
    
    /**
     * Runs one step per version from the stored version up to the engine version; each step runs
     * the database-specific resource first and then the "all" resource.
     */
    protected void dbSchemaUpgrade(final String component, final String engineDbVersion) {
        logger.info("upgrading flowable {} schema from {} to {}", component, engineDbVersion, getEngineVersion());

        int currentEngineVersion = Integer.valueOf(engineDbVersion);
        int latestDesignVersion = Integer.valueOf(getEngineVersion());

        for (int i = currentEngineVersion; i < latestDesignVersion; i++) {
            // Jump from version 17 straight to 49
            if (i == 17) {
                i = 49;
            }

            // Trace: from 16 the steps are 16->17, then 49->50, 50->51 and so on up to 76->77; a
            // start of 17 goes straight to 49->50.
            int nextVersion = i + 1;

            logger.info("Upgrade needed: {} -> {}. Looking for schema update resource for component '{}'", i, nextVersion, component);
            String databaseType = getDatabaseConfiguration().getDatabaseType();
            String operation = "upgradestep." + i + ".to." + nextVersion;
            // Only the 51->52 step gets the suffix, giving "upgradestep.51.to.52-multi-tenant"
            // when the tenant workspace strategy is "multiTenant".
            if (nextVersion == 52 && "multiTenant"
                            .equals(CommandContextUtil.getDesignEngineConfiguration().getTenantWorkspaceUpgradeStrategy())) {
                operation += "-multi-tenant";
            }
            executeSchemaResource("upgrade", component, getResourceForDbOperation("upgrade", operation, component, databaseType), true);
            executeSchemaResource("upgrade", component, getResourceForDbOperation("upgrade", operation, component, "all"), true);
        }
    }

}
