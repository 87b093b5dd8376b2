/*
 * Returns the design token with the given id from the token entity manager, with null when none
 * exists.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.idm.DesignToken;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Looks up one design token by id; null when there is none.
 */
public class FindDesignTokenCmd implements Command<DesignToken> {

    protected final String tokenId;

    public FindDesignTokenCmd(String tokenId) {
        this.tokenId = tokenId;
    }

    @Override
    public DesignToken execute(CommandContext commandContext) {
        // Only null is rejected; an empty string still goes to findById.
        if (tokenId == null) {
            throw new FlowableIllegalArgumentException("tokenId is null");
        }

        return CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getTokenEntityManager().findById(tokenId);
    }
}
