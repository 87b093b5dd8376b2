/*
 * Deletes one design token by id. It takes the token entity manager from the engine
 * configuration's entity manager registry, loads the token, throws a not-found exception when
 * nothing is found, and otherwise deletes the loaded entity.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.idm.DesignToken;
import com.jalvibex.design.engine.impl.persistence.entity.DesignTokenEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignTokenEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteDesignTokenCmd implements Command<Void> {

	protected String tokenId;
	
	public DeleteDesignTokenCmd(String tokenId) {
		this.tokenId = tokenId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Only null fails this check; an empty tokenId still reaches findById.
		if (tokenId == null) {
		    throw new FlowableIllegalArgumentException("tokenId is null");
		}
		
		// getTokenEntityManager here, unlike getAccessTokenEntityManager in the access-token
		// command, so the two commands touch different entities.
		DesignTokenEntityManager tokenEntityManager = CommandContextUtil.getDesignEngineConfiguration(commandContext)
                .getEntityManagers().getTokenEntityManager();
		DesignTokenEntity token = tokenEntityManager.findById(tokenId);
		
		if (token == null) {
		    // The exception is typed with DesignToken.
		    throw new FlowableObjectNotFoundException("Token with id " + tokenId + " does not exist", DesignToken.class);
		}
		
		tokenEntityManager.delete(token);
		return null;
	}

}
