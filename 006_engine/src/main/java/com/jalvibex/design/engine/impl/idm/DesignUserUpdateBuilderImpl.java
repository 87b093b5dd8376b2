/*
 * Changes selected fields of an existing design user. The builder is also its own command: save
 * passes it to the command executor, and execute loads the user by id, copies over only the fields
 * the caller set and returns the entity. Name fields use null to mean "not set", while email uses
 * a separate flag so it can also be cleared. The userId is fixed at construction and must be
 * non-empty.
 */
package com.jalvibex.design.engine.impl.idm;

import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.DesignUserUpdateBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.DesignUserEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignUserEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class DesignUserUpdateBuilderImpl implements DesignUserUpdateBuilder, Command<DesignUser> {

    protected final String userId;
    protected final CommandExecutor commandExecutor;

    /**
     * A null value means the field is left unchanged by execute.
     */
    protected String firstName;
    protected String lastName;
    protected String displayName;
    protected String email;
    /**
     * Tracks whether email was called at all, so email(null) clears the stored email while never
     * calling email leaves it as it was.
     */
    protected boolean emailSet;

    public DesignUserUpdateBuilderImpl(String userId, CommandExecutor commandExecutor) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }
        this.userId = userId;
        this.commandExecutor = commandExecutor;
    }

    /**
     * The name setters reject null because execute treats null as "leave unchanged"; an empty
     * string is accepted and applied.
     */
    public DesignUserUpdateBuilder firstName(String firstName) {
        if (firstName == null) {
            throw new FlowableIllegalArgumentException("firstName is null");
        }
        this.firstName = firstName;
        return this;
    }

    public DesignUserUpdateBuilder lastName(String lastName) {
        if (lastName == null) {
            throw new FlowableIllegalArgumentException("lastName is null");
        }
        this.lastName = lastName;
        return this;
    }

    public DesignUserUpdateBuilder displayName(String displayName) {
        if (displayName == null) {
            throw new FlowableIllegalArgumentException("displayName is null");
        }
        this.displayName = displayName;
        return this;
    }

    public DesignUserUpdateBuilder email(String email) {
        this.email = email;
        this.emailSet = true;
        return this;
    }

    public DesignUser save() {
        return commandExecutor.execute(this);
    }

    @Override
    public DesignUser execute(CommandContext commandContext) {
        DesignUserEntityManager entityManager = CommandContextUtil.getUserEntityManager(commandContext);
        // A missing user produces FlowableObjectNotFoundException, so no field is touched.
        DesignUserEntity user = entityManager.findById(userId);
        if (user == null) {
            throw new FlowableObjectNotFoundException("User with id '" + userId + "' does not exist", DesignUser.class);
        }

        // Only the fields the caller set are copied, so calling just lastName("B") replaces the
        // last name and keeps the current first name, display name and email.
        if (firstName != null) {
            user.setFirstName(firstName);
        }
        if (lastName != null) {
            user.setLastName(lastName);
        }
        if (displayName != null) {
            user.setDisplayName(displayName);
        }
        if (emailSet) {
            user.setEmail(email);
        }

        return user;
    }
}
