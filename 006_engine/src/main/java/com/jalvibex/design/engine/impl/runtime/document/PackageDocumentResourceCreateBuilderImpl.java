/*
 * Stores a new document under a package model, using a name, content type and model id set through
 * chained setters. create wraps the content stream in a command and hands it to the command
 * executor. When the command runs, it reads the builder's fields, so every setter must be called
 * before create. The command checks that the model is a package model and rejects a second
 * document with the same name on that model. It then fills a new resource entity with the creator
 * and the command clock's time, reads the whole stream into bytes and inserts the entity.
 */
package com.jalvibex.design.engine.impl.runtime.document;

import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentResourceCreateBuilder;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.springframework.util.StreamUtils;

public class PackageDocumentResourceCreateBuilderImpl implements PackageDocumentResourceCreateBuilder {

    /**
     * Runs the create command; the service passes in its own executor when it builds this object.
     */
    protected final CommandExecutor commandExecutor;
    protected String name;
    protected String contentType;
    protected String modelId;
    protected Date creationTime;

    public PackageDocumentResourceCreateBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public PackageDocumentResourceCreateBuilder name(String name) {
        // isEmpty rejects null and "" but not whitespace, so a name such as " " passes here and
        // again in execute.
        if (StringUtils.isEmpty(name)) {
            throw new FlowableIllegalArgumentException("name is empty");
        }
        this.name = name;
        return this;
    }

    @Override
    public PackageDocumentResourceCreateBuilder contentType(String contentType) {
        // No check on the content type, so null or blank is stored unchanged as the resource type.
        this.contentType = contentType;
        return this;
    }

    @Override
    public PackageDocumentResourceCreateBuilder modelId(String modelId) {
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }
        this.modelId = modelId;
        return this;
    }

    @Override
    public ModelResource create(InputStream contentStream) {
        // The command reads name, modelId and contentType from this builder only when the executor
        // runs it, so it sees the values set before this call; its result is the inserted entity.
        return commandExecutor.execute(new CreatePackageDocumentResourceCmd(contentStream));
    }

    /**
     * Inner, non-static class so execute can read the enclosing builder's fields directly instead
     * of copying them.
     */
    protected class CreatePackageDocumentResourceCmd implements Command<ModelResource> {

        protected final InputStream contentStream;

        protected CreatePackageDocumentResourceCmd(InputStream contentStream) {
            this.contentStream = contentStream;
        }

        @Override
        public ModelResource execute(CommandContext commandContext) {
            // Checked again because create can be called without ever calling the setters, and the
            // setters validate only the values they are given.
            if (StringUtils.isEmpty(modelId)) {
                throw new FlowableIllegalArgumentException("modelId is empty");
            }

            if (StringUtils.isEmpty(name)) {
                throw new FlowableIllegalArgumentException("name is empty");
            }

            ModelEntity model = CommandContextUtil.getModelEntityManager(commandContext).findById(modelId);
            // A model that exists but is not a package model is reported as not found rather than
            // as a bad argument.
            if (!PackageType.isPackageModel(model)) {
                throw new FlowableObjectNotFoundException("No package model " + modelId + " found", Model.class);
            }

            ModelResourceEntityManager resourceEntityManager = CommandContextUtil.getModelResourceEntityManager(commandContext);
            // Names are unique per model: a second "spec.pdf" on the same model throws a conflict,
            // while the same name on another model is allowed.
            ModelResourceEntity documentResourceByName = resourceEntityManager.findModelResourceByModelIdAndName(modelId, name);
            if (documentResourceByName != null) {
                throw new FlowableConflictException("A package document with name " + name + " already exists for " + model.getModelType()
                        + " model " + model.getKey() + " in workspace " + model.getWorkspaceKey());
            }

            ModelResourceEntity resourceEntity = resourceEntityManager.create();
            resourceEntity.setModelId(modelId);
            resourceEntity.setName(name);
            // This is the same type value the document query filters on, so resources created here
            // show up in PackageDocumentResourceQueryImpl results.
            resourceEntity.setType("document-file");
            resourceEntity.setResourceType(contentType);
            // The time comes from the command context's clock, not the system clock.
            resourceEntity.setCreationTime(commandContext.getClock().getCurrentTime());
            // The creator is the user authenticated on the current thread when the command runs.
            resourceEntity.setCreatorId(Authentication.getAuthenticatedUserId());

            try {
                // StreamUtils reads the stream to its end into memory and leaves it open, so the
                // caller still owns and closes it.
                resourceEntity.setResourceBytes(StreamUtils.copyToByteArray(contentStream));
            } catch (IOException e) {
                // An I/O failure aborts the command before insert, so no partly filled resource is
                // stored.
                throw new FlowableException("Failed to copy content bytes", e);
            }

            // Insert comes last, only after every check and the byte copy have succeeded.
            resourceEntityManager.insert(resourceEntity);

            return resourceEntity;
        }
    }
}
