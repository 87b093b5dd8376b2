/*
 * Applies a partial update to one stored model generation part. Setter calls only record values on
 * the builder, and nothing touches storage until save passes the builder itself to the command
 * executor, which calls execute inside a command context. execute loads the part by id and copies
 * over each string field that was given a non-empty value, plus the part count if it was set. It
 * then stamps the last-updated time from the engine clock and writes the entity back through the
 * part entity manager. A string field cannot be cleared to empty here, because null and "" both
 * mean "leave unchanged".
 */
package com.jalvibex.design.engine.impl.generation;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.generation.ModelGenerationPart;
import com.jalvibex.design.engine.api.generation.ModelGenerationPartUpdateBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationPartEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationPartEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class ModelGenerationPartUpdateBuilderImpl implements ModelGenerationPartUpdateBuilder, Command<ModelGenerationPartEntity> {
    
    /**
     * Final and checked to be non-empty at construction, so execute always has a lookup key.
     */
    protected final String id;
    protected final CommandExecutor commandExecutor;
    
    /**
     * Every pending value starts as null, meaning "not requested"; execute skips nulls and empty
     * strings, so the stored value stays as it is.
     */
    protected String key;
    protected String name;
    protected String userPrompt;
    protected String systemPrompt;
    protected String status;
    protected String type;
    protected String referenceScopeKey;
    protected String referenceScopeType;
    protected String response;
    protected String modelContent;
    /**
     * Boxed so that null can mean "not set" while 0 is still a real value that gets written.
     */
    protected Integer partCount;
    
    public ModelGenerationPartUpdateBuilderImpl(String id, CommandExecutor commandExecutor) {
        // A null or "" id is rejected here, before any command runs, rather than failing later in
        // the lookup.
        if (StringUtils.isEmpty(id)) {
            throw new FlowableIllegalArgumentException("id is empty");
        }
        
        this.id = id;
        this.commandExecutor = commandExecutor;
    }
    
    @Override
    public ModelGenerationPartUpdateBuilder key(String key) {
        this.key = key;
        return this;
    }
    
    @Override
    public ModelGenerationPartUpdateBuilder name(String name) {
        this.name = name;
        return this;
    }
    
    @Override
    public ModelGenerationPartUpdateBuilder userPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
        return this;
    }
    
    @Override
    public ModelGenerationPartUpdateBuilder systemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt;
        return this;
    }
    
    @Override
    public ModelGenerationPartUpdateBuilder status(String status) {
        this.status = status;
        return this;
    }
    
    @Override
    public ModelGenerationPartUpdateBuilder type(String type) {
        this.type = type;
        return this;
    }
    
    @Override
    public ModelGenerationPartUpdateBuilder referenceScopeKey(String referenceScopeKey) {
        this.referenceScopeKey = referenceScopeKey;
        return this;
    }
    
    @Override
    public ModelGenerationPartUpdateBuilder referenceScopeType(String referenceScopeType) {
        this.referenceScopeType = referenceScopeType;
        return this;
    }
    
    @Override
    public ModelGenerationPartUpdateBuilder response(String response) {
        this.response = response;
        return this;
    }
    
    @Override
    public ModelGenerationPartUpdateBuilder modelContent(String modelContent) {
        this.modelContent = modelContent;
        return this;
    }
    
    /**
     * The int is autoboxed, so any call, even partCount(0), marks the count as set and it will
     * overwrite the stored value.
     */
    @Override
    public ModelGenerationPartUpdateBuilder partCount(int partCount) {
        this.partCount = partCount;
        return this;
    }
    
    @Override
    public ModelGenerationPart save() {
        // Runs this builder as the command; the entity returned by execute comes back as the
        // public ModelGenerationPart type.
        return commandExecutor.execute(this);
    }
    
    @Override
    public ModelGenerationPartEntity execute(CommandContext commandContext) {
        // The entity manager comes from the configuration bound to the current command context, so
        // the read and the write below happen inside the same command.
        DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelGenerationPartEntityManager entityManager = configuration.getEntityManagers().getModelGenerationPartEntityManager();
        
        ModelGenerationPartEntity existingModelGenerationPart = entityManager.findById(id);
        // An unknown id throws before any field is changed, so nothing is written.
        if (existingModelGenerationPart == null) {
            throw new FlowableObjectNotFoundException("Model generation part with id " + id + " not found", ModelGenerationPart.class);
        }
        
        // isNotEmpty treats null and "" alike; for example, key("") leaves the stored key
        // untouched.
        if (StringUtils.isNotEmpty(key)) {
            existingModelGenerationPart.setKey(key);
        }
        if (StringUtils.isNotEmpty(name)) {
            existingModelGenerationPart.setName(name);
        }
        if (StringUtils.isNotEmpty(userPrompt)) {
            existingModelGenerationPart.setUserPrompt(userPrompt);
        }
        if (StringUtils.isNotEmpty(systemPrompt)) {
            existingModelGenerationPart.setSystemPrompt(systemPrompt);
        }
        if (StringUtils.isNotEmpty(status)) {
            existingModelGenerationPart.setStatus(status);
        }
        if (StringUtils.isNotEmpty(type)) {
            existingModelGenerationPart.setType(type);
        }
        if (StringUtils.isNotEmpty(referenceScopeKey)) {
            existingModelGenerationPart.setReferenceScopeKey(referenceScopeKey);
        }
        if (StringUtils.isNotEmpty(referenceScopeType)) {
            existingModelGenerationPart.setReferenceScopeType(referenceScopeType);
        }
        if (StringUtils.isNotEmpty(response)) {
            existingModelGenerationPart.setResponse(response);
        }
        if (StringUtils.isNotEmpty(modelContent)) {
            existingModelGenerationPart.setModelContent(modelContent);
        }
        // The count is checked against null only, so 0 or a negative number is written as given.
        if (partCount != null) {
            existingModelGenerationPart.setPartCount(partCount);
        }
        
        // This is stamped even when no setter was called, so a bare save() still changes
        // lastUpdated and issues an update.
        existingModelGenerationPart.setLastUpdated(configuration.getClock().getCurrentTime());
        
        // Writes the modified entity through the entity manager; the same object is then returned
        // to the caller.
        entityManager.update(existingModelGenerationPart);
        
        return existingModelGenerationPart;
    }
}
