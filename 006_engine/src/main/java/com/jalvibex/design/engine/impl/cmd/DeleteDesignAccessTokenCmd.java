/*
 * Deletes one design access token by id. It obtains the access-token entity manager through the
 * engine configuration's entity manager registry, loads the token, throws when it is absent, and
 * deletes the loaded entity.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.idm.DesignAccessToken;
import com.jalvibex.design.engine.impl.persistence.entity.DesignAccessTokenEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignAccessTokenEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteDesignAccessTokenCmd implements Command<Void> {

	protected String tokenId;
	
	public DeleteDesignAccessTokenCmd(String tokenId) {
		this.tokenId = tokenId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Only null is rejected here; an empty string is not caught and goes on to the lookup.
		if (tokenId == null) {
		    throw new FlowableIllegalArgumentException("tokenId is null");
		}
		
		// The manager is reached through getDesignEngineConfiguration().getEntityManagers(), not
		// through a dedicated CommandContextUtil getter.
		DesignAccessTokenEntityManager tokenEntityManager = CommandContextUtil.getDesignEngineConfiguration(commandContext)
                .getEntityManagers().getAccessTokenEntityManager();
		DesignAccessTokenEntity token = tokenEntityManager.findById(tokenId);
		
		if (token == null) {
		    // The message calls it an authentication token, while the exception is typed with
		    // DesignAccessToken.
		    throw new FlowableObjectNotFoundException("Authentication Token with id " + tokenId + " does not exist", DesignAccessToken.class);
		}
		
		// The entity returned by findById is what gets deleted.
		tokenEntityManager.delete(token);
		return null;
	}

}
