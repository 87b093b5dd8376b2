/*
 * Replaces the content of an existing file resource of a template model, optionally renaming it or
 * changing its content type. The setters only record fields on the builder. update runs an inner
 * command through the command executor. That command looks up the resource by model and resource
 * id, deletes it and inserts a newly created entity in its place. Fields are read when the command
 * executes, so the setters must come before update.
 */
package com.jalvibex.design.engine.impl.runtime.template;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.runtime.template.TemplateResourceUpdateBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.ModelResourceUtil;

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

public class TemplateResourceUpdateBuilderImpl implements TemplateResourceUpdateBuilder {

    protected final CommandExecutor commandExecutor;

    protected String name;
    protected String contentType;
    protected String modelId;
    protected String resourceId;

    public TemplateResourceUpdateBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public TemplateResourceUpdateBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public TemplateResourceUpdateBuilder contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public TemplateResourceUpdateBuilder modelId(String modelId) {
        // Null and empty ids fail at the call site; whitespace-only ids pass, because isEmpty does
        // not trim.
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }
        this.modelId = modelId;
        return this;
    }

    @Override
    public TemplateResourceUpdateBuilder resourceId(String resourceId) {
        if (StringUtils.isEmpty(resourceId)) {
            throw new FlowableIllegalArgumentException("resourceId is empty");
        }
        this.resourceId = resourceId;
        return this;
    }

    @Override
    public ModelResource update(InputStream contentStream) {
        // The stream is read fully inside the command but not closed; the caller still owns it.
        return commandExecutor.execute(new UpdateModelResourceCmd(contentStream));
    }


    /**
     * Non-static so that execute reads the builder's fields as they stand when update is called.
     */
    protected class UpdateModelResourceCmd implements Command<ModelResource> {

        protected final InputStream contentStream;

        protected UpdateModelResourceCmd(InputStream contentStream) {
            this.contentStream = contentStream;
        }

        @Override
        public ModelResource execute(CommandContext commandContext) {
            // The lookup uses both ids; a null result stops the command before any delete is
            // issued.
            ModelResourceEntity existingResource = ModelResourceUtil.findTemplateModelResource(modelId, resourceId, commandContext);
            if (existingResource == null) {
                throw new FlowableObjectNotFoundException("No template resource found with id " + resourceId);
            }

            DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
            ModelResourceEntityManager resourceEntityManager = engineConfiguration.getEntityManagers().getModelResourceEntityManager();
            // The delete comes before create and insert, so the stored row is replaced by a fresh
            // entity rather than modified in place. The returned resource is the new entity, not
            // the deleted one.
            resourceEntityManager.delete(existingResource);

            ModelResourceEntity resourceEntity = resourceEntityManager.create();
            resourceEntity.setModelId(modelId);
            // A blank name keeps the old one. With an old name of "invoice.html", a null, empty or
            // whitespace-only name keeps "invoice.html", while "offer.html" replaces it.
            // defaultIfBlank treats whitespace as blank, unlike the isEmpty checks on the ids.
            resourceEntity.setName(StringUtils.defaultIfBlank(name, existingResource.getName()));
            resourceEntity.setType("template-file");
            // Same fallback for the content type, so an update that supplies only a stream keeps
            // both the old name and the old content type.
            resourceEntity.setResourceType(StringUtils.defaultIfBlank(contentType, existingResource.getResourceType()));

            try {
                // A read failure here throws after the delete has already been issued in this
                // command.
                resourceEntity.setResourceBytes(StreamUtils.copyToByteArray(contentStream));
            } catch (IOException e) {
                throw new FlowableException("Failed to copy content bytes", e);
            }

            // The creation time is set to now, so it records this update rather than the first
            // upload.
            resourceEntity.setCreationTime(commandContext.getClock().getCurrentTime());

            resourceEntityManager.insert(resourceEntity);
            return resourceEntity;
        }
    }
}
