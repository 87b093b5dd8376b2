/*
 * Imports bundled system model resources into a dedicated system workspace for each configured
 * tenant when the Spring context starts. For each tenant it first ensures that the tenant and its
 * private system workspace exist, then runs one model import. The import result is logged as new,
 * updated and ignored models. The first time the default tenant's system workspace is created,
 * tagged system models are deleted from the default workspace so they live only in the system
 * workspace. `start` deploys once under a lock; `stop` only clears the running flag.
 */
package com.jalvibex.autoconfigure.design.system;

import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.Tenant;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelImportResult;
import com.jalvibex.design.engine.api.runtime.ModelImporter;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.runtime.ResourceModelData;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.core.io.Resource;

public class SystemModelsAutoDeployer implements SmartLifecycle {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Serialises `start` and `stop`, so two concurrent starts cannot both run a deployment.
     */
    protected final Object lifeCycleMonitor = new Object();
    /**
     * Set only after `deployResources` returns. If deployment throws, the flag stays false and a
     * later `start` tries again.
     */
    protected boolean running;

    protected final ModelService modelService;
    protected final DesignManagementService managementService;

    protected final String systemWorkspaceKey;
    protected final Set<String> autoDeployTenants;
    protected final Collection<Resource> systemEventResources;

    public SystemModelsAutoDeployer(ModelService modelService, DesignManagementService managementService, String systemWorkspaceKey,
        Set<String> autoDeployTenants, Collection<Resource> systemEventResources) {
        this.modelService = modelService;
        this.managementService = managementService;
        this.systemWorkspaceKey = systemWorkspaceKey;
        this.autoDeployTenants = autoDeployTenants;
        this.systemEventResources = systemEventResources;
    }

    public void deployResources() {
        // With no resources, nothing happens for any tenant, not even tenant or workspace
        // creation.
        if (!systemEventResources.isEmpty()) {
            for (String tenant : autoDeployTenants) {
                deployResources(systemEventResources, tenant);
            }
        } else {
            logger.debug("No system resources found. Skipping auto deployment of system resources");
        }

    }

    protected void deployResources(Collection<Resource> resources, String tenantId) {
        // The tenant must exist before the workspace query and builder below, since both are
        // scoped by this tenant id.
        createTenantIfNeeded(tenantId);

        Workspace systemWorkspace = managementService.createWorkspaceQuery()
            .key(systemWorkspaceKey).tenantId(tenantId)
            .singleResult();
        if (systemWorkspace == null) {
            logger.info("Creating system workspace {} in tenant {}", systemWorkspaceKey, tenantId);
            systemWorkspace = managementService.createWorkspaceBuilder(tenantId, systemWorkspaceKey)
                .name("System workspace")
                .privateSpace()
                .save();
            logger.info("Created system workspace {} in tenant {}", systemWorkspaceKey, tenantId);

            // This cleanup is tied to the workspace's first creation, so it runs once per default
            // tenant as long as that workspace persists.
            if ("default".equals(tenantId)) {
                deletePreMigrationSystemModels();
            }
        } else {
            logger.debug("System workspace {} already exists in tenant {}. Creation will be skipped.", systemWorkspaceKey, tenantId);
        }

        logger.info("Deploying system models {} in workspace {} in tenant {} ...", resources, systemWorkspaceKey, tenantId);
        // The importer writes into the system workspace under the user id "system". Its result
        // splits models into new, updated and ignored ones; ignored means identical content, per
        // the log below.
        ModelImporter modelImporter = modelService.createModelImporter().workspaceKey(systemWorkspaceKey).tenantId(tenantId)
            .overwriteOnClashIgnoreIfMatching()
            .importUserId("system");
        ModelImportResult result;

        // Try-with-resources closes the mapped stream, so `importModels` must consume the iterator
        // before returning.
        try (Stream<ModelImporter.ModelData> modelData = resources.stream().map(ResourceModelData::new)) {
            result = modelImporter.importModels(modelData.iterator());
        }

        if (logger.isInfoEnabled()) {
            Collection<Model> newSystemModels = result.getNewModels();
            if (!newSystemModels.isEmpty()) {
                logger.info("Deployed new system models {} in workspace {} in tenant {}", infoStringForModels(newSystemModels), systemWorkspaceKey, tenantId);
            }

            Collection<Model> updatedSystemModels = result.getUpdatedModels();
            if (!updatedSystemModels.isEmpty()) {
                logger.info("Updated existing system models {} in workspace {} in tenant {}", infoStringForModels(updatedSystemModels), systemWorkspaceKey, tenantId);
            }
        }

        // Ignored models are reported only when debug is enabled, because that case means nothing
        // changed.
        if (logger.isDebugEnabled()) {
            Collection<Model> ignoredSystemModels = result.getIgnoredModels();
            if (!ignoredSystemModels.isEmpty()) {
                logger.info("Ignored system models {} in workspace {} in tenant {} because their content was identical", infoStringForModels(ignoredSystemModels), systemWorkspaceKey, tenantId);
            }
        }
    }

    protected void deletePreMigrationSystemModels() {
        // This looks only at the tag in the default tenant's default workspace; tagged models
        // elsewhere are left alone.
        List<Model> systemModels = modelService.createModelQuery().tag("__flowableSystemModel").tenantId("default").workspaceKey("default").list();
        if (!systemModels.isEmpty()) {
            if (logger.isInfoEnabled()) {
                logger.info("Deleting system models {} from the default workspace in the default tenant. They would be created in the {} in the default tenant again",
                    infoStringForModels(systemModels), systemWorkspaceKey);
            }

            // Models are deleted one at a time by id.
            for (Model systemModel : systemModels) {
                modelService.createModelDeleteBuilder().modelId(systemModel.getId()).delete();
            }
        }
    }

    protected void createTenantIfNeeded(String tenantId) {
        // The default tenant is skipped entirely: it is neither looked up nor created.
        if ("default".equals(tenantId)) {
            return;
        }

        Tenant tenant = managementService.createTenantQuery().id(tenantId).singleResult();
        if (tenant == null) {
            logger.info("Creating tenant {}", tenantId);
            managementService.createTenantBuilder(tenantId).save();
            logger.info("Created tenant {}", tenantId);
        } else {
            logger.debug("Tenant {} already exists. Creation will be skipped", tenantId);
        }
    }

    /**
     * Groups models by type and lists them as name(key). For example, A(a) and B(b) of type T plus
     * C(c) of type U give "{ T = [A(a), B(b)], U = [C(c)] }". The `EnumMap` orders groups by enum
     * declaration order, and an empty collection yields "{  }".
     */
    protected String infoStringForModels(Collection<Model> models) {
        return models.stream()
            .collect(Collectors.groupingBy(BaseModel::getModelType, () -> new EnumMap<>(ModelType.class),
                Collectors.mapping(model -> model.getName() + "(" + model.getKey() + ")", Collectors.joining(", "))))
            .entrySet().stream()
            .map(entry -> entry.getKey() + " = [" + entry.getValue() + "]")
            .collect(Collectors.joining(", ", "{ ", " }"));
    }

    @Override
    public void start() {
        synchronized (lifeCycleMonitor) {
            // After a successful deployment, a repeated `start` is a no-op.
            if (!isRunning()) {
                deployResources();
                running = true;
            }
        }
    }

    @Override
    public void stop() {
        synchronized (lifeCycleMonitor) {
            // Nothing is undeployed here. Because the flag is cleared, a later `start` imports the
            // resources again.
            this.running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
