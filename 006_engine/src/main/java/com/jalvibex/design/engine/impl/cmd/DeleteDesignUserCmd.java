/*
 * Removes a design user in one command. It checks the id and loads the user to confirm it exists.
 * It then deletes each kind of record kept for the user by user id, and deletes the user row
 * itself last.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.impl.persistence.entity.DesignEntityManagers;
import com.jalvibex.design.engine.impl.persistence.entity.DesignUserEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Deletes a design user together with everything kept for that user: privileges, tokens, access
 * tokens, identity info, model stars and identity links.
 */
public class DeleteDesignUserCmd implements Command<Void> {

    protected final String userId;

    public DeleteDesignUserCmd(String userId) {
        this.userId = userId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // isEmpty rejects both null and "" before any lookup.
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }

        DesignEntityManagers entityManagers = CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers();
        // The lookup runs before any delete, so a missing user fails with not-found and the
        // dependent deletes never run.
        DesignUserEntity user = entityManagers.getUserEntityManager().findById(userId);
        if (user == null) {
            throw new FlowableObjectNotFoundException("User with id " + userId + " does not exist", DesignUser.class);
        }

        // These deletes need only the id, not the entity; they all run before the user is deleted,
        // so no record still points to a deleted user while the command runs.
        entityManagers.getPrivilegeMappingEntityManager().deletePrivilegeMappingsByUserId(userId);
        entityManagers.getTokenEntityManager().deleteTokensByUserId(userId);
        entityManagers.getAccessTokenEntityManager().deleteTokensByUserId(userId);
        entityManagers.getIdentityInfoEntityManager().deleteByUserId(userId);
        entityManagers.getModelStarEntityManager().deleteByUserId(userId);
        entityManagers.getIdentityLinkEntityManager().deleteIdentityLinksByUserId(userId);
        // Deletes the entity loaded above, not a fresh lookup by id.
        entityManagers.getUserEntityManager().delete(user);
        return null;
    }
}
