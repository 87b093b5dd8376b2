/*
 * Exposes the design engine's user, privilege, token, access-token and default-workspace
 * operations. Almost every method wraps its arguments in a command object and runs it through the
 * command executor inherited from CommonEngineServiceImpl, returning whatever the command returns.
 * The builder factories hand back objects that hold the executor or configuration, so nothing is
 * persisted until the caller invokes save on them. The access-token query is the one operation
 * that goes straight to an entity manager instead of through a command.
 */
package com.jalvibex.design.engine.impl.idm;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignAccessToken;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenBuilder;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenQuery;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.idm.DesignToken;
import com.jalvibex.design.engine.api.idm.DesignTokenBuilder;
import com.jalvibex.design.engine.api.idm.DesignUserBuilder;
import com.jalvibex.design.engine.api.idm.DesignUserUpdateBuilder;
import com.jalvibex.design.engine.impl.cmd.AddPrivilegeCmd;
import com.jalvibex.design.engine.impl.cmd.CheckDesignAccessTokenCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteDesignAccessTokenCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteDesignTokenCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteDesignUserCmd;
import com.jalvibex.design.engine.impl.cmd.FindDesignAccessTokenCmd;
import com.jalvibex.design.engine.impl.cmd.FindDesignTokenCmd;
import com.jalvibex.design.engine.impl.cmd.FindPrivilegesForUserOrGroupsCmd;
import com.jalvibex.design.engine.impl.cmd.GetUserDefaultWorkspaceKeyCmd;
import com.jalvibex.design.engine.impl.cmd.RemovePrivilegeCmd;
import com.jalvibex.design.engine.impl.cmd.UpdateUserDefaultWorkspaceCmd;
import com.jalvibex.design.engine.impl.cmd.UpdateUserPasswordCmd;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class DesignIdentityServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements DesignIdentityService {

    /**
     * The configuration goes to the superclass, which supplies the commandExecutor and
     * configuration fields that every method below relies on.
     */
    public DesignIdentityServiceImpl(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    /**
     * The returned builder rejects an empty userId immediately, but writes nothing until its save
     * method runs as a command.
     */
    @Override
    public DesignUserBuilder createNewUserBuilder(String userId) {
        return new DesignUserBuilderImpl(userId, commandExecutor);
    }

    /**
     * The update builder loads the existing user only when saved, so a missing user fails at save
     * time, not here.
     */
    public DesignUserUpdateBuilder createUpdateUserBuilder(String userId) {
        return new DesignUserUpdateBuilderImpl(userId, commandExecutor);
    }

    @Override
    public void deleteUser(String userId) {
        commandExecutor.execute(new DeleteDesignUserCmd(userId));
    }

    /**
     * This overload sets the new password without any check against the current one.
     */
    public void updateUserPassword(String userId, String newPassword) {
        commandExecutor.execute(new UpdateUserPasswordCmd(userId, newPassword));
    }

    /**
     * The original password is checked here, before any command runs, so a null or empty value
     * fails without touching the store.
     */
    public void updateUserPassword(String userId, String originalPassword, String newPassword) {
        if (StringUtils.isEmpty(originalPassword)) {
            throw new FlowableIllegalArgumentException("originalPassword must be provided");
        }
        commandExecutor.execute(new UpdateUserPasswordCmd(userId, originalPassword, newPassword));
    }

    /**
     * Users and groups share one command class; the forUser and forGroup factories choose which
     * kind of owner the privilege attaches to, and the remove methods mirror this.
     */
    @Override
    public void addUserPrivilege(String userId, String privilege) {
        commandExecutor.execute(AddPrivilegeCmd.forUser(userId, privilege));
    }

    @Override
    public void deleteUserPrivilege(String userId, String privilege) {
        commandExecutor.execute(RemovePrivilegeCmd.forUser(userId, privilege));
    }

    @Override
    public void addGroupPrivilege(String groupId, String privilege) {
        commandExecutor.execute(AddPrivilegeCmd.forGroup(groupId, privilege));
    }

    @Override
    public void deleteGroupPrivilege(String groupId, String privilege) {
        commandExecutor.execute(RemovePrivilegeCmd.forGroup(groupId, privilege));
    }

    /**
     * Both the user id and the group collection go into a single command, whose collection of
     * privilege names is returned unchanged.
     */
    public Collection<String> findPrivilegesForUserIdOrGroups(String userId, Collection<String> groups) {
        return commandExecutor.execute(new FindPrivilegesForUserOrGroupsCmd(userId, groups));
    }

    /**
     * The token builder receives the whole configuration because it creates its token entity at
     * construction, before any command runs.
     */
    public DesignTokenBuilder createNewTokenBuilder() {
        return new DesignTokenBuilderImpl(configuration);
    }

    public DesignToken findToken(String tokenId) {
        return commandExecutor.execute(new FindDesignTokenCmd(tokenId));
    }

    public void deleteToken(String tokenId) {
        commandExecutor.execute(new DeleteDesignTokenCmd(tokenId));
    }

    public DesignAccessTokenBuilder createNewAccessTokenBuilder() {
        return new DesignAccessTokenBuilderImpl(commandExecutor);
    }

    /**
     * The query comes directly from the access token entity manager; no command is executed until
     * the query itself is run.
     */
    public DesignAccessTokenQuery createAccessTokenQuery() {
        return configuration.getEntityManagers().getAccessTokenEntityManager().createTokenQuery();
    }

    public DesignAccessToken findAccessToken(String tokenId) {
        return commandExecutor.execute(new FindDesignAccessTokenCmd(tokenId));
    }

    public boolean checkAccessToken(String tokenId, String tokenValue) {
        return commandExecutor.execute(new CheckDesignAccessTokenCmd(tokenId, tokenValue));
    }

    public void deleteAccessToken(String tokenId) {
        commandExecutor.execute(new DeleteDesignAccessTokenCmd(tokenId));
    }

    /**
     * Setting and clearing the default workspace use the same command class, built by forUpdate or
     * forRemove; clearing needs no workspace key.
     */
    public void updateUserDefaultWorkspace(String userId, String tenantId, String workspaceKey) {
        commandExecutor.execute(UpdateUserDefaultWorkspaceCmd.forUpdate(userId, tenantId, workspaceKey));
    }

    public void clearUserDefaultWorkspace(String userId, String tenantId) {
        commandExecutor.execute(UpdateUserDefaultWorkspaceCmd.forRemove(userId, tenantId));
    }

    public String getUserDefaultWorkspace(String userId, String tenantId) {
        return commandExecutor.execute(new GetUserDefaultWorkspaceKeyCmd(userId, tenantId));
    }
}
