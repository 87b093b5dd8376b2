/*
 * Resolves a resource that must belong to a model of a required kind: a package, a template or a
 * knowledge base model. Each finder rejects empty ids, loads the model and throws not-found unless
 * it is of that kind, then loads the resource by id. A missing resource returns null instead of
 * throwing, while a resource attached to another model raises an illegal-argument error, so
 * callers must handle null.
 */
package com.jalvibex.design.engine.impl.util;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntityManager;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class ModelResourceUtil {

    /**
     * Entity managers come straight from CommandContextUtil here, whereas the other two finders
     * reach them through the engine configuration.
     */
    public static ModelResourceEntity findPackageDocumentResource(String modelId, String resourceId, CommandContext commandContext) {
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }
        
        if (StringUtils.isEmpty(resourceId)) {
            throw new FlowableIllegalArgumentException("resourceId is empty");
        }
        
        ModelEntity model = CommandContextUtil.getModelEntityManager(commandContext).findById(modelId);
        // The model is checked before the resource is read, so a wrong model fails even when the
        // resource id does not exist.
        if (!PackageType.isPackageModel(model)) {
            throw new FlowableObjectNotFoundException("No package model " + modelId + " found", Model.class);
        }

        ModelResourceEntity resource = CommandContextUtil.getModelResourceEntityManager(commandContext).findById(resourceId);
        if (resource == null) {
            return null;
        }
        
        // Comparing from modelId, which is known to be non-empty, keeps this check working when
        // the resource has no model id, and that case counts as unrelated.
        if (!modelId.equals(resource.getModelId())) {
            // The message starts with the model's enum type name with its first letter
            // upper-cased.
            throw new FlowableIllegalArgumentException(StringUtils.capitalize(model.getModelType().name()) + " and document resource are not related");
        }

        return resource;
    }

    public static ModelResourceEntity findTemplateModelResource(String modelId, String resourceId, CommandContext commandContext) {
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }
        
        if (StringUtils.isEmpty(resourceId)) {
            throw new FlowableIllegalArgumentException("resourceId is empty");
        }
        
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelEntity model = engineConfiguration.getEntityManagers().getModelEntityManager().findById(modelId);
        // A model of any other type is reported as not found rather than as a type mismatch.
        if (!ModelType.template.matches(model)) {
            throw new FlowableObjectNotFoundException("No template model " + modelId + " found", Model.class);
        }

        ModelResourceEntityManager resourceEntityManager = engineConfiguration.getEntityManagers().getModelResourceEntityManager();
        ModelResourceEntity resource = resourceEntityManager.findById(resourceId);
        // A missing resource is not an error here, so the caller decides what to do.
        if (resource == null) {
            return null;
        }
        
        if (!modelId.equals(resource.getModelId())) {
            throw new FlowableIllegalArgumentException("Template model and template resource are not related");
        }

        return resource;
    }
    
    public static ModelResourceEntity findKnowledgeModelResource(String modelId, String resourceId, CommandContext commandContext) {
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }
        
        if (StringUtils.isEmpty(resourceId)) {
            throw new FlowableIllegalArgumentException("resourceId is empty");
        }
        
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelEntity model = engineConfiguration.getEntityManagers().getModelEntityManager().findById(modelId);
        if (!ModelType.knowledgeBase.matches(model)) {
            throw new FlowableObjectNotFoundException("No knowledge model " + modelId + " found", Model.class);
        }

        ModelResourceEntityManager resourceEntityManager = engineConfiguration.getEntityManagers().getModelResourceEntityManager();
        ModelResourceEntity resource = resourceEntityManager.findById(resourceId);
        if (resource == null) {
            return null;
        }
        
        if (!modelId.equals(resource.getModelId())) {
            throw new FlowableIllegalArgumentException("Knowledge model and knowledge resource are not related");
        }

        return resource;
    }
}
