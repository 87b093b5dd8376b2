/*
 * Returns the deployment server info records registered for one scope, matched on scope id and
 * scope type together. Both values go to the entity manager unchanged, with no validation and no
 * not-found error raised here. An unmatched pair therefore gives back whatever the entity manager
 * returns when nothing matches.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.DeploymentServerInfo;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetDeploymentServerInfoForScopeCmd implements Command<List<DeploymentServerInfo>> {

	protected String scopeId;
	protected String scopeType;

	public GetDeploymentServerInfoForScopeCmd(String scopeId, String scopeType) {
		this.scopeId = scopeId;
		this.scopeType = scopeType;
	}

	@Override
	public List<DeploymentServerInfo> execute(CommandContext commandContext) {
		DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

		return engineConfiguration.getEntityManagers().getDeploymentServerInfoEntityManager()
				.findByScopeIdAndScopeType(scopeId, scopeType);
	}

}
