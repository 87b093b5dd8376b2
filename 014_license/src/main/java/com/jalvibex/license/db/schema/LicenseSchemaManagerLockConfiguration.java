/*
 * Turns schema locking off for the license schema manager, through one shared static instance that
 * the manager's shorter constructor uses.
 */
package com.jalvibex.license.db.schema;

import java.time.Duration;

import org.flowable.common.engine.api.lock.LockManager;
import org.flowable.common.engine.impl.db.SchemaManagerLockConfiguration;

/**
 * Provides a {@link SchemaManagerLockConfiguration} that disables locking.
 */
class LicenseSchemaManagerLockConfiguration implements SchemaManagerLockConfiguration {

    static final SchemaManagerLockConfiguration INSTANCE = new LicenseSchemaManagerLockConfiguration();

    @Override
    public boolean isUseLockForDatabaseSchemaUpdate() {
        return false;
    }

    @Override
    public LockManager getLockManager(String lockName) {
        // With locking off, no lock manager is supplied for any lock name.
        return null;
    }

    @Override
    public Duration getSchemaLockWaitTime() {
        // No wait time is given, since no lock is ever taken.
        return null;
    }

}
