/*
 * Stores a palette deployment taken from a builder and runs it through the deployment manager,
 * unless duplicate filtering finds an equal earlier one. execute looks up the newest deployment
 * with the same name, and with the same tenant when one is set. resourcesDiffer compares its
 * stored resources with the new ones by name and bytes. On a match the existing deployment is
 * returned, and it is redeployed first when cache refresh is on. Otherwise the new deployment is
 * stamped with the current time, marked new, inserted and deployed.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDeploymentEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteResourceEntityManager;
import com.jalvibex.design.engine.impl.repository.PaletteDeploymentBuilderImpl;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.api.repository.PaletteDeployment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.repository.EngineResource;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Stores a new palette deployment and runs the deployers on it. With duplicate filtering, the
 * latest deployment of the same name and tenant is returned instead when its resources are the
 * same; with cache refresh, that deployment is first run through the deployers again.
 */
public class DeployCmd implements Command<PaletteDeployment> {

    protected final PaletteDeploymentBuilderImpl deploymentBuilder;

    public DeployCmd(PaletteDeploymentBuilderImpl deploymentBuilder) {
        this.deploymentBuilder = deploymentBuilder;
    }

    @Override
    public PaletteDeployment execute(CommandContext commandContext) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        PaletteResourceEntityManager resourceEntityManager = engineConfiguration.getEntityManagers().getPaletteResourceEntityManager();
        PaletteDeploymentEntity deployment = deploymentBuilder.getDeployment();

        // With filtering off, every call stores a new deployment, even when its resources match an
        // earlier one.
        if (deploymentBuilder.isDuplicateFilterEnabled()) {
            PaletteDeploymentEntity existingDeployment = findLatestDeployment(deployment, engineConfiguration);
            if (existingDeployment != null) {
                List<PaletteResourceEntity> existingResources = resourceEntityManager.findResourcesByDeploymentId(existingDeployment.getId());
                if (!resourcesDiffer(deployment.getResources(), existingResources)) {
                    if (deploymentBuilder.isRefreshCacheIfDuplicate()) {
                        // The existing deployment is marked as not new, and the resources loaded
                        // from the store are attached to it so the deployers see them when it is
                        // run through again.
                        existingDeployment.setNew(false);
                        existingResources.forEach(existingDeployment::addResource);
                        engineConfiguration.getDeploymentManager().deploy(existingDeployment);
                    }
                    return existingDeployment;
                }
            }
        }

        // The time comes from the command context's clock, so every deployment in the command gets
        // the same time source.
        deployment.setDeploymentTime(commandContext.getClock().getCurrentTime());
        deployment.setNew(true);
        engineConfiguration.getEntityManagers().getPaletteDeploymentEntityManager().insert(deployment);
        engineConfiguration.getDeploymentManager().deploy(deployment);
        return deployment;
    }

    protected PaletteDeploymentEntity findLatestDeployment(PaletteDeploymentEntity deployment, DesignEngineConfiguration engineConfiguration) {
        // With no tenant, the entity manager finds the latest deployment by name alone. With a
        // tenant, a query sorted by deployment time, newest first, with one page of size one
        // returns the newest match.
        if (StringUtils.isEmpty(deployment.getTenantId())) {
            return engineConfiguration.getEntityManagers().getPaletteDeploymentEntityManager().findLatestDeploymentByName(deployment.getName());
        }

        List<PaletteDeployment> deployments = engineConfiguration.getPaletteRepositoryService().createDeploymentQuery()
                .deploymentName(deployment.getName())
                .deploymentTenantId(deployment.getTenantId())
                .orderByDeploymentTime().desc()
                .listPage(0, 1);
        // The query returns the API type, so the single result is cast back to the entity type the
        // caller works with.
        return deployments.isEmpty() ? null : (PaletteDeploymentEntity) deployments.get(0);
    }

    protected boolean resourcesDiffer(Map<String, EngineResource> resources, List<PaletteResourceEntity> existingResources) {
        // The size check comes first: two new resources against three stored ones differ without
        // any bytes being compared.
        if (resources.size() != existingResources.size()) {
            return true;
        }
        for (PaletteResourceEntity existingResource : existingResources) {
            // Resources are matched by name. A stored name that is missing from the new map, or
            // whose bytes differ, counts as a difference. Example: both sides hold only a resource
            // with the same name and identical bytes, so this returns false and the existing
            // deployment is reused.
            EngineResource resource = resources.get(existingResource.getName());
            if (resource == null || !Arrays.equals(resource.getBytes(), existingResource.getBytes())) {
                return true;
            }
        }
        return false;
    }
}
