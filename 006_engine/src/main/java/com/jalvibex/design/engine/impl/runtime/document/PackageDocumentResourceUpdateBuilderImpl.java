/*
 * Updates an existing document of a package model, always replacing its content bytes and, if set,
 * its name and content type. The setters reject empty values and store them on the builder. update
 * wraps the builder in a command that reads those fields when the executor runs it. The command
 * requires modelId and resourceId and finds the document through ModelResourceUtil. It keeps names
 * unique per model and falls back to the stored name and content type when none were given. It
 * then records the updater and update time and writes the entity back.
 */
package com.jalvibex.design.engine.impl.runtime.document;

import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentResourceUpdateBuilder;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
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
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.springframework.util.StreamUtils;

public class PackageDocumentResourceUpdateBuilderImpl implements PackageDocumentResourceUpdateBuilder {

    protected final CommandExecutor commandExecutor;
    protected String name;
    protected String contentType;
    protected String modelId;
    /**
     * Identifies the document to change; name is the new name to give it, not a lookup key.
     */
    protected String resourceId;

    public PackageDocumentResourceUpdateBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public PackageDocumentResourceUpdateBuilder name(String name) {
        if (StringUtils.isEmpty(name)) {
            throw new FlowableIllegalArgumentException("name is empty");
        }
        this.name = name;
        return this;
    }

    @Override
    public PackageDocumentResourceUpdateBuilder contentType(String contentType) {
        // Unlike the create builder, an empty content type is rejected here; leaving it unset
        // keeps the stored type.
        if (StringUtils.isEmpty(contentType)) {
            throw new FlowableIllegalArgumentException("contentType is empty");
        }
        this.contentType = contentType;
        return this;
    }

    @Override
    public PackageDocumentResourceUpdateBuilder modelId(String modelId) {
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }
        this.modelId = modelId;
        return this;
    }

    @Override
    public PackageDocumentResourceUpdateBuilder resourceId(String resourceId) {
        if (StringUtils.isEmpty(resourceId)) {
            throw new FlowableIllegalArgumentException("resourceId is empty");
        }
        this.resourceId = resourceId;
        return this;
    }

    @Override
    public ModelResource update(InputStream contentStream) {
        // The stream is always read and replaces the content, so even a rename alone must resend
        // the document's bytes.
        return commandExecutor.execute(new UpdatePackageDocumentResourceCmd(contentStream));
    }

    /**
     * Inner class so execute reads this builder's fields at run time; the setters must be applied
     * before update.
     */
    protected class UpdatePackageDocumentResourceCmd implements Command<ModelResource> {

        protected final InputStream contentStream;

        protected UpdatePackageDocumentResourceCmd(InputStream contentStream) {
            this.contentStream = contentStream;
        }

        @Override
        public ModelResource execute(CommandContext commandContext) {
            if (StringUtils.isEmpty(modelId)) {
                throw new FlowableIllegalArgumentException("modelId is empty");
            }

            if (StringUtils.isEmpty(resourceId)) {
                throw new FlowableIllegalArgumentException("resourceId is empty");
            }

            // Both ids go to the lookup, and any null result, whatever the cause, becomes
            // not-found.
            ModelResourceEntity existingResource = ModelResourceUtil.findPackageDocumentResource(modelId, resourceId, commandContext);
            if (existingResource == null) {
                throw new FlowableObjectNotFoundException("No document resource found with id " + resourceId);
            }

            ModelResourceEntityManager resourceEntityManager = CommandContextUtil.getModelResourceEntityManager(commandContext);
            // Names stay unique per model, as on create: another document with the new name is a
            // conflict.
            ModelResourceEntity documentResourceByName = StringUtils.isBlank(name) ? null : resourceEntityManager.findModelResourceByModelIdAndName(modelId, name);
            // Finding the resource being updated is not a conflict: renaming "a.pdf" to "a.pdf"
            // passes, while renaming it to "b.pdf" when another document has that name throws.
            if (documentResourceByName != null && !documentResourceByName.getId().equals(existingResource.getId())) {
                throw new FlowableConflictException("A package document with name " + name + " already exists for model " + modelId);
            }
            existingResource.setModelId(modelId);
            // defaultIfBlank keeps the stored name for null or whitespace; e.g. name " " passes
            // the setter, the uniqueness check above is skipped, and the old name remains.
            existingResource.setName(StringUtils.defaultIfBlank(name, existingResource.getName()));
            // Reset to the document type so the resource stays visible to the document query.
            existingResource.setType("document-file");
            // A contentType left unset stays null here, so the stored type is kept.
            existingResource.setResourceType(StringUtils.defaultIfBlank(contentType, existingResource.getResourceType()));
            // Only the updater and update time change; the creator and creation time set on create
            // are left as they are.
            existingResource.setUpdaterId(Authentication.getAuthenticatedUserId());
            existingResource.setUpdateTime(commandContext.getClock().getCurrentTime());

            try {
                // The content is replaced in full; an empty stream leaves zero bytes. StreamUtils
                // leaves the stream open for the caller to close.
                existingResource.setResourceBytes(StreamUtils.copyToByteArray(contentStream));
            } catch (IOException e) {
                throw new FlowableException("Failed to copy content bytes", e);
            }

            // The entity is written only after the lookup, the name check and the byte copy have
            // all succeeded.
            resourceEntityManager.update(existingResource);

            return existingResource;
        }
    }
}
