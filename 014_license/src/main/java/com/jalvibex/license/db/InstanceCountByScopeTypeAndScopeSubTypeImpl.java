/*
 * Immutable holder for one aggregated result row: a scope type, a scope sub-type and their summed
 * count. The row mapper in LicenseInstanceCountRepositoryImpl builds it, and callers read it back
 * through the three getters.
 */
package com.jalvibex.license.db;

import com.jalvibex.license.InstanceCountByScopeTypeAndScopeSubType;

public class InstanceCountByScopeTypeAndScopeSubTypeImpl implements InstanceCountByScopeTypeAndScopeSubType {

    protected final String scopeType;
    protected final String scopeSubType;
    protected final long count;

    public InstanceCountByScopeTypeAndScopeSubTypeImpl(String scopeType, String scopeSubType, long count) {
        this.scopeType = scopeType;
        this.scopeSubType = scopeSubType;
        this.count = count;
    }

    @Override
    public String getScopeType() {
        return scopeType;
    }

    @Override
    public String getScopeSubType() {
        return scopeSubType;
    }

    @Override
    public long getCount() {
        return count;
    }
}
