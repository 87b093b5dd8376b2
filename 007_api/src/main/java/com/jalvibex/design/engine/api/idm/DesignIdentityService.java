/*
 * Manages design users, privileges, login tokens, access tokens and default workspaces. Users are
 * made or changed through builders that end with save. Access tokens come from a builder whose
 * create returns the plain text value. Later reads go through the access token query or
 * findAccessToken. Privileges attach to users or groups by key, and they are read back for an
 * email plus group ids.
 */
package com.jalvibex.design.engine.api.idm;

import java.util.Collection;

/**
 * Interface to interact with the design application identity service
 *
 */
public interface DesignIdentityService {

    DesignUserBuilder createNewUserBuilder(String email);

    DesignUserUpdateBuilder createUpdateUserBuilder(String userId);
    
    void deleteUser(String userId);

    void updateUserPassword(String userId, String password);
    
    void updateUserPassword(String userId, String password, String tenantId);
    
    void addUserPrivilege(String userId, String privilegeKey);

    void deleteUserPrivilege(String userId, String privilegeKey);

    void addGroupPrivilege(String groupId, String privilegeKey);

    void deleteGroupPrivilege(String groupId, String privilegeKey);

    Collection<String> findPrivilegesForUserIdOrGroups(String email, Collection<String> groupIds);
    
    DesignTokenBuilder createNewTokenBuilder();

    DesignToken findToken(String tokenId);
    
    void deleteToken(String tokenId);
    
    DesignAccessTokenBuilder createNewAccessTokenBuilder();
    
    DesignAccessTokenQuery createAccessTokenQuery();
    
    DesignAccessToken findAccessToken(String accessTokenId);
    
    /**
     * Takes the principal and the raw token as offered and answers only with a boolean, never
     * returning the token itself.
     */
    boolean checkAccessToken(String principal, String rawToken);
    
    void deleteAccessToken(String accessTokenId);

    /**
     * The default workspace is keyed by tenant and user together, so one user can hold a different
     * default in each tenant.
     */
    void updateUserDefaultWorkspace(String tenantId, String userId, String workspaceKey);

    void clearUserDefaultWorkspace(String tenantId, String userId);

    String getUserDefaultWorkspace(String tenantId, String userId);
}
