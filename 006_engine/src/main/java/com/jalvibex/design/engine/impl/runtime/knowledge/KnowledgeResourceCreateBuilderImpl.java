/*
 * Collects the name, content type and owning model of a new knowledge file, then stores it in one
 * command run by the command executor. The setters only record values. create wraps the stream in
 * an inner command that reads the builder's fields when it executes, checks that the model is a
 * knowledge base, copies the whole stream into memory and inserts a new resource row. Set modelId
 * before calling create; name and contentType may stay null.
 */
package com.jalvibex.design.engine.impl.runtime.knowledge;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.knowledge.KnowledgeResourceCreateBuilder;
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

public class KnowledgeResourceCreateBuilderImpl implements KnowledgeResourceCreateBuilder {

    /**
     * Runs the create command; KnowledgeModelServiceImpl supplies it.
     */
    protected final CommandExecutor commandExecutor;

    protected String name;
    protected String contentType;
    protected String modelId;

    public KnowledgeResourceCreateBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public KnowledgeResourceCreateBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public KnowledgeResourceCreateBuilder contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public KnowledgeResourceCreateBuilder modelId(String modelId) {
        // Rejects null or empty ids at once, so a bad id fails at the call site rather than inside
        // the command.
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }
        this.modelId = modelId;
        return this;
    }

    @Override
    public ModelResource create(InputStream contentStream) {
        return commandExecutor.execute(new CreateModelResourceCmd(contentStream));
    }

    protected class CreateModelResourceCmd implements Command<ModelResource> {

        protected final InputStream contentStream;

        protected CreateModelResourceCmd(InputStream contentStream) {
            this.contentStream = contentStream;
        }

        @Override
        public ModelResource execute(CommandContext commandContext) {
            // Checked again here because a caller that never calls modelId leaves the field null,
            // which the setter check cannot catch.
            if (StringUtils.isEmpty(modelId)) {
                throw new FlowableIllegalArgumentException("modelId is empty");
            }

            DesignEngineConfiguration designEngineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

            ModelEntity modelEntity = designEngineConfiguration.getEntityManagers().getModelEntityManager().findById(modelId);
            // A model of any other type is reported as not found rather than as a wrong type, so
            // knowledge files only attach to knowledge-base models.
            if (!ModelType.knowledgeBase.matches(modelEntity)) {
                throw new FlowableObjectNotFoundException("No knowledge model " + modelId + " found", Model.class);
            }

            ModelResourceEntityManager modelResourceEntityManager = designEngineConfiguration.getEntityManagers().getModelResourceEntityManager();
            ModelResourceEntity modelResourceEntity = modelResourceEntityManager.create();
            modelResourceEntity.setModelId(modelId);
            modelResourceEntity.setName(name);
            // The type is fixed; the caller's content type goes into the resource type instead.
            modelResourceEntity.setType("knowledge-file");
            modelResourceEntity.setResourceType(contentType);
            try {
                // Reads the whole stream into memory; StreamUtils leaves the stream open, so the
                // caller still has to close it.
                modelResourceEntity.setResourceBytes(StreamUtils.copyToByteArray(contentStream));
            } catch (IOException e) {
                throw new FlowableException("Failed to copy content bytes", e);
            }
            // Takes the time from the command context clock, so a configured engine clock controls
            // the stored time.
            modelResourceEntity.setCreationTime(commandContext.getClock().getCurrentTime());

            modelResourceEntityManager.insert(modelResourceEntity);

            // The inserted entity itself is returned as the ModelResource.
            return modelResourceEntity;
        }
    }
}
