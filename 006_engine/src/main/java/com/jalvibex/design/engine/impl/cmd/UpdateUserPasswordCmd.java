/*
 * Changes a user's stored password through the engine's password encoder. When an original
 * password is given, the change goes ahead only if the encoder matches it against the stored
 * value. With the two-argument constructor the original is null and no match is checked. A null
 * new password clears the stored password instead of encoding anything.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.impl.persistence.entity.DesignUserEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignUserEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class UpdateUserPasswordCmd implements Command<Void> {

    protected String userId;
    protected String originalPassword;
    protected String newPassword;

    /**
     * Leaves originalPassword null, which skips the match check in execute.
     */
    public UpdateUserPasswordCmd(String userId, String newPassword) {
        this(userId, null, newPassword);
    }

    public UpdateUserPasswordCmd(String userId, String originalPassword, String newPassword) {
        this.userId = userId;
        this.originalPassword = originalPassword;
        this.newPassword = newPassword;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

        DesignUserEntityManager entityManager = engineConfiguration.getEntityManagers().getUserEntityManager();
        DesignUserEntity user = entityManager.findById(userId);
        // An unknown user id fails before any password work is done.
        if (user == null) {
            throw new FlowableObjectNotFoundException("User with id '" + userId + "' does not exist", DesignUser.class);
        }

        if (originalPassword != null) {
            // The encoder compares the plain original against the stored encoded value, and a
            // mismatch fails with a generic message that does not say which part was wrong.
            if (!engineConfiguration.getPasswordEncoder().matches(originalPassword, user.getPassword())) {
                throw new FlowableForbiddenException("Cannot change password");
            }
        }

        // Only the encoded form is stored; for example, an update with a null new password leaves
        // the user with a null password.
        if (newPassword != null) {
            user.setPassword(engineConfiguration.getPasswordEncoder().encodePassword(newPassword));
        } else {
            user.setPassword(null);
        }

        return null;
    }

}
