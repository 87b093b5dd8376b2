/*
 * Base class for commands that work on one model identified by modelId. findModel validates the id
 * and loads the model, throwing when the id is empty or unknown. findPackageModel builds on it and
 * also rejects models that PackageType does not treat as package models.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public abstract class NeedsModelCmd {

    protected String modelId;

    public NeedsModelCmd(String modelId) {
        this.modelId = modelId;
    }

    protected ModelEntity findModel(CommandContext commandContext) {
        // Null and empty ids both fail here, before any lookup.
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }

        ModelEntityManager modelEntityManager = CommandContextUtil.getModelEntityManager(commandContext);
        ModelEntity modelEntity = modelEntityManager.findById(modelId);
        if (modelEntity == null) {
            throw new FlowableObjectNotFoundException("Model " + modelId + " does not exist", Model.class);
        }
        return modelEntity;
    }

    protected ModelEntity findPackageModel(CommandContext commandContext) {
        ModelEntity modelEntity = findModel(commandContext);
        // The package check runs only after findModel succeeds, so an unknown id gets the
        // not-found error rather than the not-a-package error.
        if (PackageType.isPackageModel(modelEntity)) {
            return modelEntity;

        } else {
            throw new FlowableIllegalArgumentException("Model " + modelId + " is not a package model");
        }
    }
}
