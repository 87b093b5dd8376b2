/*
 * Builds and stores a new file resource attached to an existing template model. The fluent setters
 * only record name, content type and model id. create wraps the content stream in an inner command
 * and hands it to the command executor. That command reads the builder's fields when it runs, so
 * every setter must be called before create. It checks the model, reads the whole stream into
 * bytes, stamps the creation time from the context clock and inserts the entity.
 */
package com.jalvibex.design.engine.impl.runtime.template;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.template.TemplateResourceCreateBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.springframework.util.StreamUtils;

public class TemplateResourceCreateBuilderImpl implements TemplateResourceCreateBuilder {

    protected final CommandExecutor commandExecutor;

    protected String name;
    protected String contentType;
    protected String modelId;

    public TemplateResourceCreateBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public TemplateResourceCreateBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public TemplateResourceCreateBuilder contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public TemplateResourceCreateBuilder modelId(String modelId) {
        // Null and empty ids fail here at the call site; a blank id such as a single space passes,
        // since isEmpty does not trim.
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }
        this.modelId = modelId;
        return this;
    }

    @Override
    public ModelResource create(InputStream contentStream) {
        // The command reads the stream to its end but does not close it, so the caller keeps
        // ownership of the stream.
        return commandExecutor.execute(new CreateModelResourceCmd(contentStream));
    }


    /**
     * An inner class rather than a static one, so execute sees the enclosing builder's current
     * name, contentType and modelId.
     */
    protected class CreateModelResourceCmd implements Command<ModelResource> {

        protected final InputStream contentStream;

        protected CreateModelResourceCmd(InputStream contentStream) {
            this.contentStream = contentStream;
        }

        @Override
        public ModelResource execute(CommandContext commandContext) {
            // Checked again because modelId is still null when the setter was never called.
            if (StringUtils.isEmpty(modelId)) {
                throw new FlowableIllegalArgumentException("modelId is empty");
            }

            DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

            ModelEntity model = engineConfiguration.getEntityManagers().getModelEntityManager().findById(modelId);
            // A model that does not match the template type is reported as not found, so files
            // cannot be attached to other kinds of models.
            if (!ModelType.template.matches(model)) {
                throw new FlowableObjectNotFoundException("No template model " + modelId + " found", Model.class);
            }

            ModelResourceEntityManager resourceEntityManager = engineConfiguration.getEntityManagers().getModelResourceEntityManager();

            ModelResourceEntity resourceEntity = resourceEntityManager.create();
            resourceEntity.setModelId(modelId);
            resourceEntity.setName(name);
            // The type is fixed and the caller's content type goes into the resource type field;
            // name and content type are stored as given, null included.
            resourceEntity.setType("template-file");
            resourceEntity.setResourceType(contentType);

            try {
                // The whole stream is held in memory; an IOException becomes a FlowableException,
                // which ends the command before anything is inserted.
                resourceEntity.setResourceBytes(StreamUtils.copyToByteArray(contentStream));
            } catch (IOException e) {
                throw new FlowableException("Failed to copy content bytes", e);
            }

            resourceEntity.setCreationTime(commandContext.getClock().getCurrentTime());

            resourceEntityManager.insert(resourceEntity);
            return resourceEntity;
        }
    }
}
