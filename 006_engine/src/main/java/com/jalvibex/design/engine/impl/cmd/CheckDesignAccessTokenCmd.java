/*
 * Checks whether a plain token value matches the stored, encoded value of the access token with
 * the given id, and returns the result as a Boolean. Both inputs are required. An unknown id
 * raises a not-found error instead of returning false.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.DesignAccessTokenEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class CheckDesignAccessTokenCmd implements Command<Boolean> {

    protected String tokenId;
    protected String tokenValue;

    public CheckDesignAccessTokenCmd(String tokenId, String tokenValue) {
        this.tokenId = tokenId;
        this.tokenValue = tokenValue;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(tokenId)) {
            throw new FlowableIllegalArgumentException("tokenId is empty");
        }

        if (StringUtils.isEmpty(tokenValue)) {
            throw new FlowableIllegalArgumentException("tokenValue is empty");
        }

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        DesignAccessTokenEntity token = engineConfiguration.getEntityManagers().getAccessTokenEntityManager().findById(tokenId);
        if (token == null) {
            throw new FlowableObjectNotFoundException("Token with id " + tokenId + " does not exist");
        }

        // The encoder compares the caller's raw value, passed first, with the stored token value,
        // passed second. A mismatch yields false rather than an exception.
        return engineConfiguration.getAccessTokenEncoder().matches(tokenValue, token.getTokenValue());
    }
}
