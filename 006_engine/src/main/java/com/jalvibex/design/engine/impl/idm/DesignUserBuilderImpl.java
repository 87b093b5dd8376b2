/*
 * Gathers the fields of a new design user and inserts one user entity when saved. The builder
 * doubles as the command: save passes it to the command executor, and execute validates the
 * collected fields, builds the entity, derives a display name if needed, encodes any password and
 * inserts the result. The userId is fixed at construction and must be non-empty. Validation is
 * split between null checks in the setters and empty checks at save time.
 */
package com.jalvibex.design.engine.impl.idm;

import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.DesignUserBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.DesignUserEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignUserEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class DesignUserBuilderImpl implements DesignUserBuilder, Command<DesignUser> {

    protected final String userId;
    protected final CommandExecutor commandExecutor;

    /**
     * These stay null until their setters are called; execute decides which of them are required.
     */
    protected String tenantId;
    protected String firstName;
    protected String lastName;
    protected String displayName;
    protected String password;
    protected String email;

    public DesignUserBuilderImpl(String userId, CommandExecutor commandExecutor) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }
        this.userId = userId;
        this.commandExecutor = commandExecutor;
    }

    /**
     * The name and tenant setters reject only null, so an empty string passes here and is caught
     * or replaced in execute.
     */
    @Override
    public DesignUserBuilder tenantId(String tenantId) {
        if (tenantId == null) {
            throw new FlowableIllegalArgumentException("tenantId is null");
        }
        this.tenantId = tenantId;
        return this;
    }

    @Override
    public DesignUserBuilder firstName(String firstName) {
        if (firstName == null) {
            throw new FlowableIllegalArgumentException("firstName is null");
        }
        this.firstName = firstName;
        return this;
    }

    @Override
    public DesignUserBuilder lastName(String lastName) {
        if (lastName == null) {
            throw new FlowableIllegalArgumentException("lastName is null");
        }
        this.lastName = lastName;
        return this;
    }

    @Override
    public DesignUserBuilder displayName(String displayName) {
        if (displayName == null) {
            throw new FlowableIllegalArgumentException("displayName is null");
        }
        this.displayName = displayName;
        return this;
    }

    /**
     * Password and email accept null; a null password leaves the user without a password and a
     * null email is stored as null.
     */
    @Override
    public DesignUserBuilder password(String password) {
        this.password = password;
        return this;
    }

    @Override
    public DesignUserBuilder email(String email) {
        this.email = email;
        return this;
    }

    @Override
    public DesignUser save() {
        return commandExecutor.execute(this);
    }

    @Override
    public DesignUser execute(CommandContext commandContext) {
        // Tenant, first name and last name are required, so a builder whose setters were never
        // called fails here with an illegal-argument error, inside save rather than earlier.
        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId has to be provided");
        }
        if (StringUtils.isEmpty(firstName)) {
            throw new FlowableIllegalArgumentException("firstName has to be provided");
        }
        if (StringUtils.isEmpty(lastName)) {
            throw new FlowableIllegalArgumentException("lastName has to be provided");
        }

        DesignUserEntityManager entityManager = CommandContextUtil.getUserEntityManager(commandContext);
        DesignUserEntity user = entityManager.create();
        user.setId(userId);
        user.setTenantId(tenantId);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        // An empty or unset display name falls back to the first and last names joined by a space,
        // so first name "A" and last name "B" give "A B".
        if(StringUtils.isNotEmpty(displayName)) {
            user.setDisplayName(displayName);
        } else {
            user.setDisplayName(firstName + " " + lastName);
        }
        user.setEmail(email);
        // Only a non-null password is encoded, using the encoder from the engine configuration,
        // and the encoded value is what goes on the entity; an empty string is still encoded.
        if (password != null) {
            String encodedPassword = CommandContextUtil.getDesignEngineConfiguration(commandContext).getPasswordEncoder().encodePassword(password);
            user.setPassword(encodedPassword);
        }

        entityManager.insert(user);
        return user;
    }
}
