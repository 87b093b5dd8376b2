/*
 * Read view of a custom component project, keeping separate uploaded and installed bundle hashes
 * along with state, app key, workspace key and tenant.
 */
package com.jalvibex.design.engine.api.customcomponent;

import java.util.Date;

public interface CustomComponentProject {

    String getId();

    String getKey();

    String getName();

    String getState();

    String getUploadedBundleHash();

    String getInstalledBundleHash();

    String getDescription();

    Date getCreateDate();

    Date getInstallationDate();

    String getAppKey();

    String getWorkspaceKey();

    String getTenantId();

}
