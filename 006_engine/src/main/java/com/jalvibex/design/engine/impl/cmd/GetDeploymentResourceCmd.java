/*
 * Loads the bytes of one palette resource by deployment id and resource name and returns them as
 * an in-memory stream. Both arguments are checked before the query, and an absent row becomes a
 * not-found exception. Callers therefore get either a stream or an exception, never null.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.PaletteResourceEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.api.repository.EngineResource;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Returns the content of one resource of a palette deployment. A missing resource is not-found.
 */
public class GetDeploymentResourceCmd implements Command<InputStream> {

    protected final String deploymentId;
    protected final String resourceName;

    public GetDeploymentResourceCmd(String deploymentId, String resourceName) {
        this.deploymentId = deploymentId;
        this.resourceName = resourceName;
    }

    @Override
    public InputStream execute(CommandContext commandContext) {
        // StringUtils.isEmpty treats null and "" alike, but a blank string such as " " passes this
        // check and reaches the query.
        if (StringUtils.isEmpty(deploymentId)) {
            throw new FlowableIllegalArgumentException("deploymentId is empty");
        }
        if (StringUtils.isEmpty(resourceName)) {
            throw new FlowableIllegalArgumentException("resourceName is empty");
        }

        // The lookup matches on both keys, so a resource name that exists only in another
        // deployment is reported as not found.
        PaletteResourceEntity resource = CommandContextUtil.getPaletteResourceEntityManager(commandContext)
                .findResourceByDeploymentIdAndResourceName(deploymentId, resourceName);
        if (resource == null) {
            throw new FlowableObjectNotFoundException("no resource found with name '" + resourceName + "' in deployment '" + deploymentId + "'",
                    EngineResource.class);
        }

        // ByteArrayInputStream reads from the bytes already held in memory, so the returned stream
        // does not need the database connection to stay open.
        return new ByteArrayInputStream(resource.getBytes());
    }
}
