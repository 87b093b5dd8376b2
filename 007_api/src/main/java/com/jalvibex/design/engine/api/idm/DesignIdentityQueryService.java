package com.jalvibex.design.engine.api.idm;

import java.util.Collection;

/**
 * Interface to fetch users and groups from the idm application
 */
public interface DesignIdentityQueryService {

    DesignUserQuery createUserQuery();

    DesignGroupQuery createGroupQuery();

    /**
     * Takes a user email, not a user id, and returns group values.
     */
    Collection<String> findGroupsForUser(String userEmail);

}
