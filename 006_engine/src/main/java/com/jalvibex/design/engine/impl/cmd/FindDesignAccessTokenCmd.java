/*
 * Returns the access token with the given id from the access token entity manager, with null when
 * none exists.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.idm.DesignAccessToken;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Looks up one access token by id; null when there is none.
 */
public class FindDesignAccessTokenCmd implements Command<DesignAccessToken> {

    protected final String tokenId;

    public FindDesignAccessTokenCmd(String tokenId) {
        this.tokenId = tokenId;
    }

    @Override
    public DesignAccessToken execute(CommandContext commandContext) {
        // Only null is rejected; an empty string is passed on to findById unchanged.
        if (tokenId == null) {
            throw new FlowableIllegalArgumentException("tokenId is null");
        }

        return CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getAccessTokenEntityManager().findById(tokenId);
    }
}
