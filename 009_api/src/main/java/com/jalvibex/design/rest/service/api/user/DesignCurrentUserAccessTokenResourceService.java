/*
 * Supplies DesignCurrentUserResource with the token builder, the token query and token deletion,
 * so it never calls the identity service for access tokens.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignAccessTokenBuilder;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenQuery;

public interface DesignCurrentUserAccessTokenResourceService {

    DesignAccessTokenBuilder createAccessTokenBuilder();

    DesignAccessTokenQuery createQuery();

    void deleteAccessToken(String tokenId);

}
