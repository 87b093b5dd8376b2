package com.jalvibex.design.rest.service.api;

import com.jalvibex.design.engine.api.runtime.Model;

/**
 * Allows customization of the audit trail using Java. For example, since access tokens are registered in the Audit trail tool during their creation, it is possible to anonymize the logged tokens depending on your needs.
 */
public interface DesignAuditInterceptor {
    /**
     * Called after a successful export of the provided package model.
     */
    void exportedPackage(Model packageModel);

    /**
     * Called after the access token with the given token name was created. the token value can be anonymized in this method if needed.
     *
     * @param userId
     *            the user id that the token was created for.
     * @param tokenValue
     *            the value of the access token
     */
    void accessTokenCreated(String userId, String service, String tokenName, String tokenValue);

    /**
     * Called after the access token with the given token name is deleted. The token value can be anonymized in this method if needed
     *
     * @param userId
     *            the user id that the token was created for.
     * @param tokenValue
     *            the value of the access token
     */
    void accessTokenDeleted(String userId, String service, String tokenName, String tokenValue);
}
