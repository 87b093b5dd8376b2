/*
 * Returns the stored bytes of one named resource in a custom component project's bundle as an
 * in-memory stream. All three keys are required, and the resource is looked up by project id,
 * bundle hash and name together. Only when nothing matches is the project itself queried, so that
 * the error says whether the project or just the resource is missing.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetCustomComponentResourceInputStreamCmd implements Command<InputStream> {
    
    protected String projectId;
    /**
     * Part of the three-part lookup key, together with the project id and the resource name.
     */
    protected String bundleHash;
    protected String resourceName;

    public GetCustomComponentResourceInputStreamCmd(String projectId, String bundleHash, String resourceName) {
        this.projectId = projectId;
        this.bundleHash = bundleHash;
        this.resourceName = resourceName;
    }

    @Override
    public InputStream execute(CommandContext commandContext) {
        // Each argument is checked on its own so the error message names the empty one.
        if (StringUtils.isEmpty(projectId)) {
            throw new FlowableIllegalArgumentException("projectId is empty");
        }
        
        if (StringUtils.isEmpty(bundleHash)) {
            throw new FlowableIllegalArgumentException("bundleHash is empty");
        }
        
        if (StringUtils.isEmpty(resourceName)) {
            throw new FlowableIllegalArgumentException("resourceName is empty");
        }
        
        CustomComponentResourceEntity resource = CommandContextUtil.getCustomComponentResourceEntityManager(commandContext).findResourceByProjectIdAndBundleHashAndResourceName(projectId, bundleHash, resourceName);
        // The project lookup happens only on this miss path, so a successful call makes a single
        // query.
        if (resource == null) {
            CustomComponentProject project = CommandContextUtil.getCustomComponentProjectEntityManager(commandContext).findById(projectId);
            if (project == null) {
                throw new FlowableObjectNotFoundException("project with id " + projectId + " not found", CustomComponentProject.class);
            } else {
                throw new FlowableObjectNotFoundException("custom component resource with name " + resourceName + " not found for custom project " + projectId, CustomComponentResourceEntity.class);
            }
        }
        
        // The stream reads from the entity's byte array in memory; closing it has no effect.
        return new ByteArrayInputStream(resource.getBytes());
    }
}
