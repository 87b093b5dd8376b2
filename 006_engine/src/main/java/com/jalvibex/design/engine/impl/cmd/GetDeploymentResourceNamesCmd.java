/*
 * Returns the resource names of one palette deployment, after rejecting a null or empty deployment
 * id. The palette deployment entity manager does the listing itself.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Lists the resource names of one palette deployment.
 */
public class GetDeploymentResourceNamesCmd implements Command<List<String>> {

    protected final String deploymentId;

    public GetDeploymentResourceNamesCmd(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    @Override
    public List<String> execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(deploymentId)) {
            throw new FlowableIllegalArgumentException("deploymentId is empty");
        }

        // Unlike the single-resource lookup, there is no not-found check here; for an unknown
        // deployment id the caller gets whatever the entity manager returns.
        return CommandContextUtil.getPaletteDeploymentEntityManager(commandContext).getDeploymentResourceNames(deploymentId);
    }
}
