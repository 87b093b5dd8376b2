/*
 * Lists the resource names stored for a custom component project, after checking that the project
 * exists. The existence check makes an unknown id fail with a not-found error instead of returning
 * a result for it. For a known project the names come straight from the resource entity manager.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetCustomComponentResourceNamesCmd implements Command<List<String>> {
    
    protected String projectId;

    public GetCustomComponentResourceNamesCmd(String projectId) {
        this.projectId = projectId;
    }

    @Override
    public List<String> execute(CommandContext commandContext) {
        // A null or empty id fails before any query is made.
        if (StringUtils.isEmpty(projectId)) {
            throw new FlowableIllegalArgumentException("projectId is empty");
        }
        
        CustomComponentProject project = CommandContextUtil.getCustomComponentProjectEntityManager(commandContext).findById(projectId);
        if (project == null) {
            throw new FlowableObjectNotFoundException("project with id " + projectId + " not found", CustomComponentProject.class);
        }
        
        return CommandContextUtil.getCustomComponentResourceEntityManager(commandContext).findCustomComponentResourceNamesByProjectId(projectId);
    }
}
