/*
 * Returns the Implementation-Version from the manifest of the jar that holds this class.
 */
package com.jalvibex.editor;

public final class FlowableDesignVersion {

    private FlowableDesignVersion() {}

    public static String getVersion() {
        Package pkgInfo = FlowableDesignVersion.class.getPackage();
        // The result is null when the class loader defines no Package or the manifest has no such
        // entry.
        return pkgInfo != null ? pkgInfo.getImplementationVersion() : null;
    }
}
