/*
 * Deletes a custom component project together with the resources and custom components that belong
 * to it, all within one command execution. execute first rejects a null or empty id, then loads
 * the project and fails if it does not exist. It then deletes each resource found for the project
 * id, then each custom component found for that id, and deletes the project row itself last, so
 * every child is gone before its parent.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteCustomComponentProjectCmd implements Command<Void> {

    protected String id;

    public DeleteCustomComponentProjectCmd(String id) {
        this.id = id;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // StringUtils.isEmpty treats both null and "" as empty, so either fails here before any
        // entity manager is touched.
        if (StringUtils.isEmpty(id)) {
            throw new FlowableIllegalArgumentException("id is empty");
        }
        CustomComponentProjectEntityManager customComponentProjectEntityManager = CommandContextUtil.getCustomComponentProjectEntityManager(commandContext);
        CustomComponentProject customComponentProject = customComponentProjectEntityManager.findById(id);
        // The not-found exception carries the CustomComponentProject API type as the class of the
        // missing object.
        if (customComponentProject == null)
            throw new FlowableObjectNotFoundException("custom component project with id " + id + " not found", CustomComponentProject.class);

        CustomComponentResourceEntityManager customComponentResourceEntityManager = CommandContextUtil.getCustomComponentResourceEntityManager(commandContext);
        CustomComponentEntityManager customComponentEntityManager = CommandContextUtil.getCustomComponentEntityManager(commandContext);

        List<CustomComponentResourceEntity> customComponentResources = customComponentResourceEntityManager.findResourcesByProjectId(id);
        // An empty result simply skips the loop; a project without resources is still deleted.
        for (CustomComponentResourceEntity customComponentResource : customComponentResources) {
            customComponentResourceEntityManager.delete(customComponentResource);
        }
        // findCustomComponentsByProjectIds takes a list, so the single id is wrapped: id "p1"
        // becomes the one-element list ["p1"].
        List<String> projectIds = new ArrayList<>();
        projectIds.add(id);
        List<CustomComponentEntity> customComponents = customComponentEntityManager.findCustomComponentsByProjectIds(projectIds);
        for (CustomComponentEntity customComponent : customComponents) {
            customComponentEntityManager.delete(customComponent);
        }

        // The project is removed by its id rather than by the loaded object, and only after both
        // child loops have finished.
        customComponentProjectEntityManager.delete(id);

        return null;
    }
}
