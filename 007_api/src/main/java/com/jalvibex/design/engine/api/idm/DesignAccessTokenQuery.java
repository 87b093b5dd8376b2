/*
 * Fluent query over access tokens. It filters by owner, tenant, name, text, creation dates and
 * expiry dates, and it orders by creation time, expiry or name. The inherited Query methods run
 * it.
 */
package com.jalvibex.design.engine.api.idm;

import java.util.Date;

import org.flowable.common.engine.api.query.Query;

public interface DesignAccessTokenQuery extends Query<DesignAccessTokenQuery, DesignAccessToken> {
    
    DesignAccessTokenQuery id(String id);

    DesignAccessTokenQuery userId(String userId);

    DesignAccessTokenQuery tenantId(String tenantId);
    
    DesignAccessTokenQuery name(String name);
    
    DesignAccessTokenQuery searchText(String searchText);

    DesignAccessTokenQuery createdBefore(Date date);

    DesignAccessTokenQuery createdAfter(Date date);

    /**
     * Selects tokens whose expiration time is unset; takes no argument, unlike the date-based
     * expiry filters below.
     */
    DesignAccessTokenQuery withoutExpiration();

    DesignAccessTokenQuery expiresBefore(Date date);

    DesignAccessTokenQuery expiresAfter(Date date);

    DesignAccessTokenQuery orderByCreationTime();

    DesignAccessTokenQuery orderByExpirationTime();

    DesignAccessTokenQuery orderByName();
}
