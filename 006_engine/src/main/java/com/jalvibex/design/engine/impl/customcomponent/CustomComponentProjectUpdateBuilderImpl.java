/*
 * Applies a partial update to one stored custom component project. Callers set any of the
 * changeable fields through chained methods, then call update, which runs this object as a command
 * through the executor. execute loads the project by id, copies across only the fields given
 * non-empty values, and stamps an installation time when the state becomes installed. It then
 * saves the entity through the project entity manager. Each update call reapplies every value set
 * so far on the builder.
 */
package com.jalvibex.design.engine.impl.customcomponent;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectUpdateBuilder;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class CustomComponentProjectUpdateBuilderImpl implements CustomComponentProjectUpdateBuilder, Command<CustomComponentProjectEntity> {

    /**
     * Fixed at construction but only checked when the command runs, so an empty id is reported by
     * update rather than by the constructor.
     */
    protected final String projectId;
    
    protected final CommandExecutor commandExecutor;
    
    /**
     * Pending values; null means the stored field is left unchanged.
     */
    protected String name;
    protected String state;
    protected String uploadedBundleHash;
    protected String installedBundleHash;
    protected String appKey;
    protected String workspaceKey;
    protected String description;

    public CustomComponentProjectUpdateBuilderImpl(String projectId, CommandExecutor commandExecutor) {
        this.projectId = projectId;
        this.commandExecutor = commandExecutor;
    }
    
    @Override
    public CustomComponentProjectUpdateBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public CustomComponentProjectUpdateBuilder state(String state) {
        this.state = state;
        return this;
    }

    @Override
    public CustomComponentProjectUpdateBuilder uploadedBundleHash(String uploadedBundleHash) {
        this.uploadedBundleHash = uploadedBundleHash;
        return this;
    }

    @Override
    public CustomComponentProjectUpdateBuilder installedBundleHash(String installedBundleHash) {
        this.installedBundleHash = installedBundleHash;
        return this;
    }

    @Override
    public CustomComponentProjectUpdateBuilder appKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    @Override
    public CustomComponentProjectUpdateBuilder workspaceKey(String workspaceKey) {
        this.workspaceKey = workspaceKey;
        return this;
    }

    @Override
    public CustomComponentProjectUpdateBuilder description(String description) {
        this.description = description;
        return this;
    }

    /**
     * Runs execute inside a command context opened by the executor and returns the updated entity
     * as the public project type.
     */
    @Override
    public CustomComponentProject update() {
        return commandExecutor.execute(this);
    }

    @Override
    public CustomComponentProjectEntity execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(projectId)) {
            throw new FlowableIllegalArgumentException("custom component project id has to be provided");
        }

        DesignEngineConfiguration dmnEngineConfig = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        
        CustomComponentProjectEntityManager customComponentProjectEntityManager = dmnEngineConfig.getEntityManagers().getCustomComponentProjectEntityManager();

        // A missing project is reported as a conflict rather than as an illegal argument.
        CustomComponentProjectEntity customComponentProject = customComponentProjectEntityManager.findById(projectId);
        if (customComponentProject == null) {
            throw new FlowableConflictException("No custom component project with id " + projectId + " found");
        }

        // Null and empty values are both skipped, so this builder cannot clear a field; passing ""
        // for the name keeps the stored name.
        if (StringUtils.isNotEmpty(name)) {
            customComponentProject.setName(name);
        }

        if (StringUtils.isNotEmpty(state)) {
            customComponentProject.setState(state);
            // Only the exact lowercase value "installed" sets the installation date, which is
            // taken from the engine clock. Setting "installed" again on a project that is already
            // installed overwrites the date.
            if ("installed".equals(state)) {
                customComponentProject.setInstallationDate(dmnEngineConfig.getClock().getCurrentTime());
            }
        }

        if (StringUtils.isNotEmpty(uploadedBundleHash)) {
            customComponentProject.setUploadedBundleHash(uploadedBundleHash);
        }

        if (StringUtils.isNotEmpty(installedBundleHash)) {
            customComponentProject.setInstalledBundleHash(installedBundleHash);
        }

        if (StringUtils.isNotEmpty(appKey)) {
            customComponentProject.setAppKey(appKey);
        }

        if (StringUtils.isNotEmpty(workspaceKey)) {
            customComponentProject.setWorkspaceKey(workspaceKey);
        }

        if (StringUtils.isNotEmpty(description)) {
            customComponentProject.setDescription(description);
        }
        
        // The entity is saved through the entity manager even when no field was given; in that
        // case it is saved as it was loaded.
        customComponentProjectEntityManager.update(customComponentProject);
        
        return customComponentProject;
    }

}
