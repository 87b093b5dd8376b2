/*
 * Changes the parent deployment id of one palette deployment. It validates the id, loads the
 * entity, and fails with a not-found exception when the entity is absent. It then sets the new
 * parent on the loaded entity without an explicit update call.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.PaletteDeploymentEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.api.repository.PaletteDeployment;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Re-parents a palette deployment. The change is flushed with the command context.
 */
public class SetDeploymentParentDeploymentIdCmd implements Command<Void> {

    protected final String deploymentId;
    protected final String newParentDeploymentId;

    public SetDeploymentParentDeploymentIdCmd(String deploymentId, String newParentDeploymentId) {
        this.deploymentId = deploymentId;
        this.newParentDeploymentId = newParentDeploymentId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(deploymentId)) {
            throw new FlowableIllegalArgumentException("deploymentId is empty");
        }

        // Loading the entity first separates an unknown id, which gets a not-found exception, from
        // a valid one.
        PaletteDeploymentEntity deployment = CommandContextUtil.getPaletteDeploymentEntityManager(commandContext).findById(deploymentId);
        if (deployment == null) {
            throw new FlowableObjectNotFoundException("Could not find a deployment with id '" + deploymentId + "'.", PaletteDeployment.class);
        }

        // The new parent id, including null, is stored as given; this command does no lookup of
        // the parent deployment.
        deployment.setParentDeploymentId(newParentDeploymentId);
        // A Command<Void> can only return null, since that is the only value of type Void.
        return null;
    }
}
