/*
 * Replaces the resource files of a custom component project with a new bundle, as a command.
 * projectId and bundleHash are checked as soon as they are set, resources are collected by name,
 * and build runs execute through the CommandExecutor. execute requires at least one resource and
 * an existing project. It deletes the resources stored under the project's currently uploaded
 * bundle hash, then inserts one resource entity per collected name, tagged with the new bundle
 * hash.
 */
package com.jalvibex.design.engine.impl.customcomponent;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentBundleBuilder;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class CustomComponentBundleBuilderImpl implements CustomComponentBundleBuilder, Command<Void> {

    protected final CommandExecutor commandExecutor;

    protected String projectId;
    protected String bundleHash;
    /**
     * The map keeps insertion order, so resources are created in the order first added. Adding a
     * name again replaces its bytes but keeps its original position.
     */
    protected final Map<String, byte[]> resources = new LinkedHashMap<>();

    public CustomComponentBundleBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public CustomComponentBundleBuilder projectId(String projectId) {
        // This value is validated eagerly here, whereas the emptiness of the resource map is only
        // checked when build runs.
        if (StringUtils.isEmpty(projectId)) {
            throw new FlowableIllegalArgumentException("projectId is empty");
        }
        this.projectId = projectId;
        return this;
    }

    @Override
    public CustomComponentBundleBuilder bundleHash(String bundleHash) {
        if (StringUtils.isEmpty(bundleHash)) {
            throw new FlowableIllegalArgumentException("bundleHash is empty");
        }

        this.bundleHash = bundleHash;
        return this;
    }

    @Override
    public CustomComponentBundleBuilder addBundleResource(String name, byte[] resource) {
        resources.put(name, resource);
        return this;
    }

    @Override
    public void build() {
        commandExecutor.execute(this);
    }

    @Override
    public Void execute(CommandContext commandContext) {

        // Checked first so that an empty bundle fails before any lookup or deletion.
        if (resources.isEmpty()) {
            throw new FlowableIllegalArgumentException("Custom component bundle has no resources");
        }

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        CustomComponentProjectEntityManager customComponentProjectEntityManager = engineConfiguration.getEntityManagers().getCustomComponentProjectEntityManager();
        CustomComponentResourceEntityManager customComponentResourceEntityManager = engineConfiguration.getEntityManagers().getCustomComponentResourceEntityManager();

        CustomComponentProject customComponentProject = customComponentProjectEntityManager.findById(projectId);

        if (customComponentProject == null) {
            throw new FlowableConflictException("No project found for id " + projectId);
        }

        // Old resources are found by the hash recorded as uploaded on the project. With no such
        // hash nothing is deleted, and resources stored under other hashes are left in place.
        if (StringUtils.isNotEmpty(customComponentProject.getUploadedBundleHash())) {
            List<CustomComponentResourceEntity> existingResources = customComponentResourceEntityManager.findResourcesByProjectIdAndBundleHash(projectId, customComponentProject.getUploadedBundleHash());
            for (CustomComponentResourceEntity existingResource : existingResources) {
                // Resources are deleted by id, one entity at a time, before any new resource is
                // inserted.
                customComponentResourceEntityManager.delete(existingResource.getId());
            }
        }

        // For example, three added names give three resource entities, each carrying this project
        // id, the new bundle hash, its name and its bytes. The project entity itself is not
        // modified by this command.
        for (String resourceName : resources.keySet()) {
            CustomComponentResourceEntity resource = customComponentResourceEntityManager.create();
            resource.setProjectId(projectId);
            resource.setBundleHash(bundleHash);
            resource.setName(resourceName);
            resource.setBytes(resources.get(resourceName));
            customComponentResourceEntityManager.insert(resource);
        }

        return null;
    }
}
