/*
 * Deletes one deployment server info record by its id. It checks the id, looks the record up, and
 * throws a not-found exception when no record exists. Otherwise it hands the loaded entity to the
 * entity manager's delete.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.management.DeploymentServerInfo;
import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteDeploymentServerInfoByIdCmd implements Command<Void> {

    /**
     * Set once in the constructor and never checked there, so a null id is accepted until execute
     * runs.
     */
    protected final String id;

    public DeleteDeploymentServerInfoByIdCmd(String id) {
        this.id = id;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Null and "" are both rejected.
        if (StringUtils.isEmpty(id)) {
            throw new FlowableIllegalArgumentException("id is empty");
        }
        DeploymentServerInfoEntityManager deploymentServerInfoEntityManager = CommandContextUtil.getDeploymentServerInfoEntityManager(commandContext);
        // Looking the record up first means a missing id ends in FlowableObjectNotFoundException,
        // typed as DeploymentServerInfo, instead of reaching delete.
        DeploymentServerInfoEntity deploymentServerInfo = deploymentServerInfoEntityManager.findById(id);
        if (deploymentServerInfo == null) {
            throw new FlowableObjectNotFoundException("Deployment server info with id " + id + " does not exist", DeploymentServerInfo.class);
        }
        // The loaded entity is passed to delete, not the raw id.
        deploymentServerInfoEntityManager.delete(deploymentServerInfo);
        return null;
    }
}
