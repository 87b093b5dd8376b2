/*
 * Deletes a palette deployment by id through the engine's deployment manager, passing the cascade
 * flag unchanged. This command rejects only a null or empty id; finding the deployment and
 * removing its data are left to the manager.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Deletes a palette deployment with its resources and definitions, evicting the definitions from
 * the cache. An unknown id is not-found.
 */
public class DeleteDeploymentCmd implements Command<Void> {

    protected final String deploymentId;
    /**
     * Only forwarded to removeDeployment; what cascading removes is decided there.
     */
    protected final boolean cascade;

    public DeleteDeploymentCmd(String deploymentId, boolean cascade) {
        this.deploymentId = deploymentId;
        this.cascade = cascade;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // isEmpty is true for both null and "", so neither reaches the manager.
        if (StringUtils.isEmpty(deploymentId)) {
            throw new FlowableIllegalArgumentException("deploymentId is empty");
        }

        CommandContextUtil.getDesignEngineConfiguration(commandContext).getDeploymentManager().removeDeployment(deploymentId, cascade);
        return null;
    }
}
