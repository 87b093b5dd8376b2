/*
 * String names of the package unlock strategies, compared with equals in ModelLockResource.
 */
package com.jalvibex.design.rest.service.api.model.lock;

public interface PackageUnlockStrategy {

    @Deprecated
    String APP = "app";

    String ALL_BY_CURRENT_USER = "allByCurrentUser";

    String ALL = "all";

    String PACKAGE = "package";
}
