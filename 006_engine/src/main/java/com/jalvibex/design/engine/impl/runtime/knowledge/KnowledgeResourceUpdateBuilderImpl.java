/*
 * Replaces the content of an existing knowledge file and can also rename it or change its content
 * type. The setters only record values. update builds an inner command that, when the executor
 * runs it, looks up the resource through ModelResourceUtil, deletes it and inserts a new resource
 * carrying the new bytes. Set modelId and resourceId before update; name and contentType are
 * optional and fall back to the stored values.
 */
package com.jalvibex.design.engine.impl.runtime.knowledge;

import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.runtime.knowledge.KnowledgeResourceUpdateBuilder;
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

public class KnowledgeResourceUpdateBuilderImpl implements KnowledgeResourceUpdateBuilder {

    protected final CommandExecutor commandExecutor;

    protected String name;
    protected String contentType;
    protected String modelId;
    protected String resourceId;

    public KnowledgeResourceUpdateBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public KnowledgeResourceUpdateBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public KnowledgeResourceUpdateBuilder contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public KnowledgeResourceUpdateBuilder modelId(String modelId) {
        // Empty ids are rejected here, but ids that are never set stay null and reach the lookup
        // as null.
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }
        this.modelId = modelId;
        return this;
    }

    @Override
    public KnowledgeResourceUpdateBuilder resourceId(String resourceId) {
        if (StringUtils.isEmpty(resourceId)) {
            throw new FlowableIllegalArgumentException("resourceId is empty");
        }
        this.resourceId = resourceId;
        return this;
    }

    @Override
    public ModelResource update(InputStream contentStream) {
        return commandExecutor.execute(new UpdateModelResourceCmd(contentStream));
    }

    protected class UpdateModelResourceCmd implements Command<ModelResource> {

        protected final InputStream contentStream;

        protected UpdateModelResourceCmd(InputStream contentStream) {
            this.contentStream = contentStream;
        }

        @Override
        public ModelResource execute(CommandContext commandContext) {
            // Both ids go to ModelResourceUtil, and a null result, whatever its cause, is reported
            // as not found using the resource id.
            ModelResourceEntity modelResourceEntity = ModelResourceUtil.findKnowledgeModelResource(modelId, resourceId, commandContext);
            if (modelResourceEntity == null) {
                throw new FlowableObjectNotFoundException("No knowledge resource found with id " + resourceId);
            }

            ModelResourceEntityManager modelResourceEntityManager = CommandContextUtil.getDesignEngineConfiguration(commandContext)
                    .getEntityManagers().getModelResourceEntityManager();

            // The update replaces the row rather than editing it: the old row is deleted and a
            // fresh entity is inserted, so callers should use the returned resource. The old
            // entity object is still read below for fallback values.
            modelResourceEntityManager.delete(modelResourceEntity);

            ModelResourceEntity newModelResourceEntity = modelResourceEntityManager.create();
            // The model id comes from the builder, not from the deleted entity.
            newModelResourceEntity.setModelId(modelId);
            // Blank values keep the old ones: with name unset and the stored name "guide.pdf", the
            // new name is "guide.pdf", and a name of "  " gives the same result.
            newModelResourceEntity.setName(StringUtils.defaultIfBlank(name, modelResourceEntity.getName()));
            newModelResourceEntity.setType("knowledge-file");
            newModelResourceEntity.setResourceType(StringUtils.defaultIfBlank(contentType, modelResourceEntity.getResourceType()));
            try {
                // Content is always replaced; the whole stream is read into memory and left open
                // for the caller to close.
                newModelResourceEntity.setResourceBytes(StreamUtils.copyToByteArray(contentStream));
            } catch (IOException e) {
                throw new FlowableException("Failed to copy content bytes", e);
            }
            // Creation time is reset to now, so it records the time of the latest update.
            newModelResourceEntity.setCreationTime(commandContext.getClock().getCurrentTime());
            modelResourceEntityManager.insert(newModelResourceEntity);

            return newModelResourceEntity;
        }
    }
}
