/*
 * Extracts variable information for one stored model, chosen by id, and optionally for the models
 * related to it. Each extract call builds a command whose execute loads the model and passes it to
 * a subclass hook, and the hooks pick the first configured ScopedVariableExtractor that accepts
 * each model. For a package model the related models are the models in the package; for any other
 * model they are its child models plus, transitively, every model named by a reference variable,
 * found breadth first with per-type key sets that stop repeats and cycles.
 */
package com.jalvibex.design.engine.impl.data;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.data.VariableExtractor;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.ModelUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class VariableExtractorImpl implements VariableExtractor {

    protected final CommandExecutor commandExecutor;

    /**
     * Read by the inner commands when they run, so the value set last before extract is the one
     * used.
     */
    protected String modelId;

    public VariableExtractorImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public VariableExtractor modelId(String modelId) {
        // Rejects null and empty ids early; the commands check again because extract may be called
        // without modelId ever being set.
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }
        this.modelId = modelId;
        return this;
    }

    @Override
    public ModelVariableInfo extract() {
        return commandExecutor.execute(new ExtractVariableInfoCmd());
    }

    @Override
    public Collection<ModelVariableInfo> extractWithReferences() {
        return commandExecutor.execute(new ExtractVariableInfoWithReferences());
    }

    protected abstract class BaseVariableExtractorCmd<T> implements Command<T> {

        @Override
        public T execute(CommandContext commandContext) {
            if (StringUtils.isEmpty(modelId)) {
                throw new FlowableIllegalArgumentException("modelId is empty");
            }

            // A missing model fails with FlowableObjectNotFoundException before any extractor is
            // consulted.
            ModelEntity model = CommandContextUtil.getModelEntityManager(commandContext).findById(modelId);
            if (model == null) {
                throw new FlowableObjectNotFoundException("Cannot find model with id " + modelId, Model.class);
            }

            return executeInternal(model, commandContext);
        }

        /**
         * Returns the first extractor in configuration list order whose canExtractVariables
         * accepts the model, so an earlier extractor wins when several accept; returns null when
         * none does.
         */
        protected ScopedVariableExtractor getExtractor(Model model, DesignEngineConfiguration configuration) {
            for (ScopedVariableExtractor extractor : configuration.getScopedVariableExtractors()) {
                if (extractor.canExtractVariables(model)) {
                    return extractor;
                }
            }

            return null;
        }

        protected ModelVariableInfo extractVariableInfo(Model model, DesignEngineConfiguration configuration) {
            ScopedVariableExtractor extractor = getExtractor(model, configuration);
            // A model no extractor supports yields null rather than an error, so extract() can
            // return null while the collection methods simply skip that model.
            return extractor != null ? extractor.extractVariables(model) : null;
        }

        protected abstract T executeInternal(ModelEntity model, CommandContext commandContext);
    }

    protected class ExtractVariableInfoCmd extends BaseVariableExtractorCmd<ModelVariableInfo> {

        @Override
        protected ModelVariableInfo executeInternal(ModelEntity model, CommandContext commandContext) {
            return extractVariableInfo(model, CommandContextUtil.getDesignEngineConfiguration(commandContext));
        }
    }

    protected class ExtractVariableInfoWithReferences extends BaseVariableExtractorCmd<Collection<ModelVariableInfo>> {

        @Override
        protected Collection<ModelVariableInfo> executeInternal(ModelEntity model, CommandContext commandContext) {
            // Package contents are found by package id and their references are not followed;
            // other models go through the reference walk.
            if (PackageType.isPackageModel(model)) {
                return getPackageModelVariableInfo(model, commandContext);
            } else {
                return getNonPackageModelVariableInfo(model, commandContext);
            }
        }

        protected Collection<ModelVariableInfo> getPackageModelVariableInfo(Model packageModel, CommandContext commandContext) {
            DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

            // Matches models whose package id is this model's id, in the package's workspace plus
            // shared and system workspaces, with content loaded for the extractors.
            List<Model> childModels = configuration.getEntityManagers().getModelEntityManager()
                    .createModelQuery()
                    .includeSharedWorkspaceModels()
                    .includeSystemWorkspaceModels()
                    .workspaceId(packageModel.getWorkspaceId())
                    .includeContent()
                    .packageModelId(packageModel.getId())
                    .list();

            // Sized for the package itself plus each child, the most entries this method can add.
            Collection<ModelVariableInfo> result = new ArrayList<>(childModels.size() + 1);
            ModelVariableInfo packageModelVariableInfo = extractVariableInfo(packageModel, configuration);
            if (packageModelVariableInfo != null) {
                result.add(packageModelVariableInfo);
            }
            for (Model model : childModels) {
                ModelVariableInfo info = extractVariableInfo(model, configuration);
                if (info != null) {
                    result.add(info);
                }
            }

            return result;
        }

        protected Collection<ModelVariableInfo> getNonPackageModelVariableInfo(Model model, CommandContext commandContext) {
            DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

            // Same search as for packages, but matching on the parent model id instead of the
            // package id.
            List<Model> childModels = configuration.getEntityManagers().getModelEntityManager()
                    .createModelQuery()
                    .includeSharedWorkspaceModels()
                    .includeSystemWorkspaceModels()
                    .workspaceId(model.getWorkspaceId())
                    .includeContent()
                    .parentModelId(model.getId())
                    .list();

            // Records which keys have been handled per model type; type and key alone identify a
            // model here, so a child with the same type and key as an earlier model is skipped.
            Map<ModelType, Collection<String>> processedModels = new EnumMap<>(ModelType.class);
            Collection<Model> modelsToProcess = new ArrayList<>();
            modelsToProcess.add(model);
            modelsToProcess.addAll(childModels);

            Queue<ModelVariableInfo.ReferenceVariable> references = new LinkedList<>();
            Collection<ModelVariableInfo> result = new ArrayList<>(modelsToProcess.size());
            for (Model modelToProcess : modelsToProcess) {
                // Set.add returns false for a key already seen, so marking and the duplicate check
                // happen in one step.
                boolean modelAdded = processedModels.computeIfAbsent(modelToProcess.getModelType(), k -> new HashSet<>())
                        .add(modelToProcess.getKey());
                if (modelAdded) {
                    ModelVariableInfo info = extractVariableInfo(modelToProcess, configuration);
                    if (info != null) {
                        result.add(info);
                        // References are queued rather than followed at once, so the root and all
                        // its direct children are extracted before any referenced model.
                        references.addAll(info.getReferenceVariables());

                    }
                }
            }

            // Each polled reference may queue more. Cycles end because a key is marked before it
            // is looked up: if A references B and B references A, A is already marked when B's
            // reference to it is polled, so nothing new is queued and the loop stops.
            while (!references.isEmpty()) {
                ModelVariableInfo.ReferenceVariable referenceVariable = references.poll();

                ModelType modelType = referenceVariable.getScopeType();
                String scopeKey = referenceVariable.getScopeKey();

                // The key is marked even when no model is found or no extractor applies below, so
                // a missing reference is looked up only once.
                boolean modelAdded = processedModels.computeIfAbsent(modelType, k -> new HashSet<>()).add(scopeKey);
                if (modelAdded) {
                    // References are resolved by key and type in the root model's workspace, not
                    // in the workspace of the model that held the reference.
                    Model referencedModel = ModelUtil.findModelForWorkspace(scopeKey, modelType, model.getWorkspaceId(), configuration);
                    if (referencedModel != null) {
                        ModelVariableInfo info = extractVariableInfo(referencedModel, configuration);
                        if (info != null) {
                            result.add(info);
                            references.addAll(info.getReferenceVariables());

                        }
                    }
                }
            }

            return result;
        }
    }
}
