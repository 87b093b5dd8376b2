/*
 * Deprecated alias of the package revision view whose getters only forward to the package-named
 * methods, so both names give identical values.
 */
package com.jalvibex.design.engine.api.history;

/**
 * @deprecated Use {@link PackageRevision} instead.
 */
@Deprecated
public interface AppRevision extends PackageRevision {
    
    @Deprecated
    default String getAppId() {
        return getPackageId();
    }
    
    @Deprecated
    default String getAppKey() {
        return getPackageKey();
    }
    
    @Deprecated
    default String getAppName() {
        return getPackageName();
    }
}
