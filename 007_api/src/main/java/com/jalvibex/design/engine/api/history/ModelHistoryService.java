/*
 * Entry point for model history and package revisions. It hands out queries and builders, and it
 * exports or deletes revisions by id. The deprecated app-named methods either return the older
 * typed objects or, as defaults, forward to the package-named methods with the same id.
 */
package com.jalvibex.design.engine.api.history;

public interface ModelHistoryService {

    ModelHistoryQuery createModelHistoryQuery();
    
    /**
     * Removes every history entry tied to the given model id, not a single entry.
     */
    void deleteAllHistoryModelsByModelId(String modelId);
    
    /**
     * @deprecated Use {@link #createPackageRevisionBuilder()} instead.
     */
    @Deprecated
    AppRevisionBuilder createAppRevisionBuilder();

    PackageRevisionBuilder createPackageRevisionBuilder();
    
    /**
     * @deprecated Use {@link #createPackageRevisionQuery()} instead.
     */
    @Deprecated
    AppRevisionQuery createAppRevisionQuery();

    PackageRevisionQuery createPackageRevisionQuery();

    /**
     * @deprecated Use {@link #getPackageRevisionExportBytes(String)} instead.
     */
    @Deprecated
    default byte[] getAppRevisionExportBytes(String appRevisionId) {
        // The id is passed through unchanged, so implementers only need to provide the
        // package-named method.
        return getPackageRevisionExportBytes(appRevisionId);
    }
    
    byte[] getPackageRevisionExportBytes(String packageRevisionId);

    /**
     * @deprecated Use {@link #deletePackageRevision(String)} instead.
     */
    @Deprecated
    default void deleteAppRevision(String appRevisionId) {
        // Forwards to deletePackageRevision with the same id, so both names delete through one
        // path.
        deletePackageRevision(appRevisionId);
    }
    
    void deletePackageRevision(String packageRevisionId);
}
