/*
 * Applies a partial update to one stored model generation, following the same pattern as the part
 * update builder. Setters record name, prompt, status, generation type and scope type, and save
 * runs the builder as a command through the executor. execute loads the generation by id and
 * copies over only the values that are non-empty. It then stamps the last-updated time from the
 * engine clock and saves the entity through the generation entity manager.
 */
package com.jalvibex.design.engine.impl.generation;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.generation.ModelGeneration;
import com.jalvibex.design.engine.api.generation.ModelGenerationUpdateBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class ModelGenerationUpdateBuilderImpl implements ModelGenerationUpdateBuilder, Command<ModelGenerationEntity> {
    
    protected final String id;
    protected final CommandExecutor commandExecutor;
    
    protected String name;
    protected String prompt;
    protected String status;
    protected String generationType;
    protected String scopeType;
    protected String tenantId;
    
    /**
     * The id is not validated here; a null or empty id only reaches findById once save runs.
     */
    public ModelGenerationUpdateBuilderImpl(String id, CommandExecutor commandExecutor) {
        this.id = id;
        this.commandExecutor = commandExecutor;
    }

    @Override
    public ModelGenerationUpdateBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public ModelGenerationUpdateBuilder prompt(String prompt) {
        this.prompt = prompt;
        return this;
    }

    @Override
    public ModelGenerationUpdateBuilder status(String status) {
        this.status = status;
        return this;
    }

    @Override
    public ModelGenerationUpdateBuilder generationType(String generationType) {
        this.generationType = generationType;
        return this;
    }
    
    @Override
    public ModelGenerationUpdateBuilder scopeType(String scopeType) {
        this.scopeType = scopeType;
        return this;
    }

    @Override
    public ModelGeneration save() {
        return commandExecutor.execute(this);
    }

    @Override
    public ModelGenerationEntity execute(CommandContext commandContext) {
        DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelGenerationEntityManager entityManager = configuration.getEntityManagers().getModelGenerationEntityManager();
        
        // The entity manager comes from the command context's configuration, so the lookup and the
        // update share one command.
        ModelGenerationEntity existingModelGeneration = entityManager.findById(id);
        // An unknown id throws before anything changes, so nothing is written.
        if (existingModelGeneration == null) {
            throw new FlowableObjectNotFoundException("Model generation with id " + id + " not found", ModelGeneration.class);
        }
        
        // Null and "" both leave the stored value unchanged, so none of these fields can be
        // blanked through this builder.
        if (StringUtils.isNotEmpty(name)) {
            existingModelGeneration.setName(name);
        }
        if (StringUtils.isNotEmpty(status)) {
            existingModelGeneration.setStatus(status);
        }
        if (StringUtils.isNotEmpty(prompt)) {
            existingModelGeneration.setPrompt(prompt);
        }
        if (StringUtils.isNotEmpty(generationType)) {
            existingModelGeneration.setGenerationType(generationType);
        }
        if (StringUtils.isNotEmpty(scopeType)) {
            existingModelGeneration.setScopeType(scopeType);
        }
        
        // This is stamped even when nothing was set, so a bare save() still updates the timestamp
        // and writes the entity.
        existingModelGeneration.setLastUpdated(configuration.getClock().getCurrentTime());
        
        entityManager.update(existingModelGeneration);
        
        return existingModelGeneration;
    }

}
