/*
 * Collects the fields of a new token and inserts it when saved. The builder is also the command:
 * save hands the builder itself to the command executor, which calls execute with a command
 * context. The token entity is created once in the constructor and every setter writes straight
 * into it, so the builder and the returned token are the same object. At execution the token date
 * is stamped from the context clock and, when an id was supplied, a duplicate id is rejected
 * before insert.
 */
package com.jalvibex.design.engine.impl.idm;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignToken;
import com.jalvibex.design.engine.api.idm.DesignTokenBuilder;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.DesignTokenEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignTokenEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class DesignTokenBuilderImpl implements DesignTokenBuilder, Command<DesignToken> {

    /**
     * Created in the constructor through the token entity manager; the fluent setters mutate this
     * instance and execute returns it.
     */
    protected final DesignTokenEntity token;
    protected final CommandExecutor commandExecutor;

    public DesignTokenBuilderImpl(DesignEngineConfiguration configuration) {
        this.commandExecutor = configuration.getCommandExecutor();
        this.token = configuration.getEntityManagers().getTokenEntityManager().create();
    }

    public DesignTokenBuilder tokenId(String tokenId) {
        token.setId(tokenId);
        return this;
    }

    public DesignTokenBuilder tokenValue(String tokenValue) {
        token.setTokenValue(tokenValue);
        return this;
    }

    public DesignTokenBuilder ipAddress(String ipAddress) {
        token.setIpAddress(ipAddress);
        return this;
    }

    public DesignTokenBuilder userAgent(String userAgent) {
        token.setUserAgent(userAgent);
        return this;
    }

    public DesignTokenBuilder userId(String userId) {
        token.setUserId(userId);
        return this;
    }

    public DesignTokenBuilder tokenData(String tokenData) {
        token.setTokenData(tokenData);
        return this;
    }

    /**
     * Runs this builder as a command, so the date stamp, the duplicate check and the insert all
     * happen inside the executor's command context.
     */
    public DesignToken save() {
        return commandExecutor.execute(this);
    }

    @Override
    public DesignToken execute(CommandContext commandContext) {
        // The date comes from the command context's clock at save time, not from when the builder
        // was constructed.
        token.setTokenDate(commandContext.getClock().getCurrentTime());
        DesignTokenEntityManager tokenEntityManager = CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getTokenEntityManager();

        // The lookup only happens when a caller set an explicit id; with a null id the entity is
        // inserted without any existence check.
        if (token.getId() != null) {
            DesignTokenEntity existingToken = tokenEntityManager.findById(token.getId());
            if (existingToken != null) {
                throw new FlowableConflictException("Token with id " + token.getId() + " already exists");
            }
        }

        tokenEntityManager.insert(token);

        return token;
    }
}
