/*
 * String names of the two import strategies for handling a key clash.
 */
package com.jalvibex.design.rest.service.api.model._import;

public interface ModelImportStrategies {

    String OVERWRITE_ON_CLASH = "overwriteOnClash";
    String RENEW_KEY_ON_CLASH = "renewKeyOnClash";
}
