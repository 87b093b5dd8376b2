/*
 * Gathers the fields of one part of a model generation through chained setters, then save runs the
 * builder as a command that creates, fills and inserts a part entity. The only check is that the
 * parent generation id is not empty, and every other field is copied as given, nulls included. The
 * part refers to its generation only by the id string, and this code does not look the generation
 * up. Id and timestamps are assigned inside the command, so each save inserts a new part with a
 * new id.
 */
package com.jalvibex.design.engine.impl.generation;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.generation.ModelGenerationPart;
import com.jalvibex.design.engine.api.generation.ModelGenerationPartBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationPartEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationPartEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

/**
 * One object acts as both the public builder and the command that runs with the engine's command
 * context.
 */
public class ModelGenerationPartBuilderImpl implements ModelGenerationPartBuilder, Command<ModelGenerationPartEntity> {

    protected final CommandExecutor commandExecutor;

    /**
     * This is the only required field: save fails when it is null or zero-length.
     */
    protected String modelGenerationId;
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
     * partReference and partCount are stored exactly as given, and nothing here compares partCount
     * with the number of parts actually saved.
     */
    protected String partReference;
    protected Integer partCount;
    protected String tenantId;

    public ModelGenerationPartBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public ModelGenerationPartBuilder modelGenerationId(String modelGenerationId) {
        this.modelGenerationId = modelGenerationId;
        return this;
    }

    @Override
    public ModelGenerationPartBuilder key(String key) {
        this.key = key;
        return this;
    }

    @Override
    public ModelGenerationPartBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public ModelGenerationPartBuilder userPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
        return this;
    }

    @Override
    public ModelGenerationPartBuilder systemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt;
        return this;
    }

    @Override
    public ModelGenerationPartBuilder status(String status) {
        this.status = status;
        return this;
    }

    @Override
    public ModelGenerationPartBuilder type(String type) {
        this.type = type;
        return this;
    }

    @Override
    public ModelGenerationPartBuilder referenceScopeKey(String referenceScopeKey) {
        this.referenceScopeKey = referenceScopeKey;
        return this;
    }

    @Override
    public ModelGenerationPartBuilder referenceScopeType(String referenceScopeType) {
        this.referenceScopeType = referenceScopeType;
        return this;
    }

    @Override
    public ModelGenerationPartBuilder response(String response) {
        this.response = response;
        return this;
    }

    @Override
    public ModelGenerationPartBuilder modelContent(String modelContent) {
        this.modelContent = modelContent;
        return this;
    }

    @Override
    public ModelGenerationPartBuilder partReference(String partReference) {
        this.partReference = partReference;
        return this;
    }

    @Override
    public ModelGenerationPartBuilder partCount(Integer partCount) {
        this.partCount = partCount;
        return this;
    }

    @Override
    public ModelGenerationPart save() {
        // Delegates to the executor so that execute runs with a command context. The returned
        // object is the inserted entity.
        return commandExecutor.execute(this);
    }

    @Override
    public ModelGenerationPartEntity execute(CommandContext commandContext) {
        // StringUtils.isEmpty rejects both null and a zero-length id, and it does so before any
        // entity is created.
        if (StringUtils.isEmpty(modelGenerationId)) {
            throw new FlowableIllegalArgumentException("modelGenerationId is empty");
        }

        DesignEngineConfiguration designEngineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelGenerationPartEntityManager entityManager = designEngineConfiguration.getEntityManagers().getModelGenerationPartEntityManager();
        ModelGenerationPartEntity modelGenerationPart = entityManager.create();
        // The id is drawn from the engine-wide id generator, not supplied by the caller.
        modelGenerationPart.setId(designEngineConfiguration.getIdGenerator().getNextId());
        modelGenerationPart.setModelGenerationId(modelGenerationId);
        // Every builder field that was never set is copied across as null.
        modelGenerationPart.setKey(key);
        modelGenerationPart.setName(name);
        modelGenerationPart.setUserPrompt(userPrompt);
        modelGenerationPart.setSystemPrompt(systemPrompt);
        modelGenerationPart.setStatus(status);
        modelGenerationPart.setType(type);
        modelGenerationPart.setReferenceScopeKey(referenceScopeKey);
        modelGenerationPart.setReferenceScopeType(referenceScopeType);
        modelGenerationPart.setResponse(response);
        modelGenerationPart.setModelContent(modelContent);
        modelGenerationPart.setPartReference(partReference);
        modelGenerationPart.setPartCount(partCount);

        // Created and last-updated share one clock reading, so a new part starts with equal
        // timestamps.
        modelGenerationPart.setCreated(designEngineConfiguration.getClock().getCurrentTime());
        modelGenerationPart.setLastUpdated(modelGenerationPart.getCreated());
        
        // The insert comes last, after every field has been set.
        entityManager.insert(modelGenerationPart);

        return modelGenerationPart;
    }

}
