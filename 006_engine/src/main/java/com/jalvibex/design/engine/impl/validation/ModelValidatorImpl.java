/*
 * Runs the scoped validator registered for a model's type and exposes its translations, either as
 * a fluent builder or through static helpers. Callers set modelId and then call validate or
 * getTranslations; each call runs a command through the command executor, where BaseValidatorCmd
 * loads the model, rejects a missing id or model, picks the validator for the model type and hands
 * over to the concrete command. A ModelValidatorResultAndContext serves both as the context that
 * collects validations and as the returned result. With no validator registered, validation
 * returns a shared "unavailable" result and translations an empty map.
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.validation.ModelValidationResult;
import com.jalvibex.design.engine.api.validation.ModelValidator;
import com.jalvibex.design.engine.api.validation.ValidationDto;
import com.jalvibex.design.engine.api.validation.ValidationType;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class ModelValidatorImpl implements ModelValidator {

    /**
     * Shared result for model types without a validator; it has no validations and its status is
     * always "unavailable".
     */
    protected static final ModelValidationResult UNAVAILABLE_RESULT = new ModelValidationResult() {

        public Collection<ValidationDto> getValidations() {
            return List.of();
        }

        @Override
        public String getValidationStatus() {
            return "unavailable";
        }
    };

    protected final CommandExecutor commandExecutor;
    /**
     * Must be set through modelId before validate or getTranslations, otherwise the command fails
     * inside the executor.
     */
    protected String modelId;

    public ModelValidatorImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    public ModelValidator modelId(String modelId) {
        // Null is rejected here at once, while an id that was never set only fails when a command
        // runs.
        if (modelId == null) {
            throw new FlowableIllegalArgumentException("modelId is null");
        }
        this.modelId = modelId;
        return this;
    }

    public ModelValidationResult validate(JsonNode modelNode) {
        return commandExecutor.execute(new ValidateCmd(modelNode));
    }

    public Map<String, String> getTranslations(Locale locale) {
        return commandExecutor.execute(new GetTranslationsCmd(locale));
    }

    protected abstract class BaseValidatorCmd<T> implements Command<T> {

        @Override
        public T execute(CommandContext commandContext) {
            // Checked when the command executes, so modelId only has to be set before validate or
            // getTranslations is called.
            if (modelId == null) {
                throw new FlowableIllegalArgumentException("modelId has to be provided");
            }

            DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
            ModelEntity model = engineConfiguration.getEntityManagers().getModelEntityManager().findById(modelId);
            if (model == null) {
                throw new FlowableObjectNotFoundException("Model with id " + modelId + " not found", Model.class);
            }

            // May be null when no validator is registered for the type; each subclass handles that
            // case itself.
            ScopedModelValidator validator = getValidator(model.getModelType(), commandContext);
            return executeInternal(commandContext, validator, model);
        }

        protected abstract T executeInternal(CommandContext commandContext, ScopedModelValidator validator, Model model);

    }

    protected class ValidateCmd extends BaseValidatorCmd<ModelValidationResult> {

        protected final JsonNode node;

        protected ValidateCmd(JsonNode node) {
            this.node = node;
        }

        @Override
        protected ModelValidationResult executeInternal(CommandContext commandContext, ScopedModelValidator validator, Model model) {
            // The node check runs after the model lookup, so an unknown id is reported before a
            // null node.
            if (node == null) {
                throw new FlowableIllegalArgumentException("model node has to be provided");
            }
            return validate(model, node, validator);
        }
    }

    /**
     * The validator writes into this object through addValidation and the same object is returned,
     * so the result lists exactly what the validator added, in that order.
     */
    protected static class ModelValidatorResultAndContext implements ModelValidationResult, ScopedModelValidator.ValidationContext {

        protected final JsonNode node;
        protected final Collection<ValidationDto> validations;
        protected final Model model;

        protected ModelValidatorResultAndContext(JsonNode node, Model model) {
            this.node = node;
            this.model = model;
            this.validations = new ArrayList<>();
        }

        @Override
        public Model getModel() {
            return model;
        }

        @Override
        public JsonNode getNode() {
            return node;
        }

        public Collection<ValidationDto> getValidations() {
            return validations;
        }

        @Override
        public void addValidation(ValidationDto validation) {
            validations.add(validation);
        }

        @Override
        public String getTenantId() {
            return model.getTenantId();
        }

        @Override
        public String getValidationStatus() {
            // An ERROR ends the scan at once; otherwise any WARNING gives "warning". Example:
            // [WARNING, ERROR] gives "error", [WARNING] gives "warning", and an empty list gives
            // "valid".
            String result = "valid";
            for (ValidationDto validation : validations) {
                if (validation.getType() == ValidationType.ERROR) {
                    return "error";
                }
                if (validation.getType() == ValidationType.WARNING) {
                    result = "warning";
                }
            }
            return result;
        }
    }

    protected class GetTranslationsCmd extends BaseValidatorCmd<Map<String, String>> {

        protected final Locale locale;

        protected GetTranslationsCmd(Locale locale) {
            this.locale = locale;
        }

        @Override
        protected Map<String, String> executeInternal(CommandContext commandContext, ScopedModelValidator validator, Model model) {
            if (validator == null) {
                return Collections.emptyMap();
            }
            // A null locale is replaced by Locale.ROOT before the validator is asked.
            return validator.getTranslations(new TranslationContext(locale == null ? Locale.ROOT : locale, model.getTenantId()));
        }
    }

    protected static class TranslationContext implements ScopedModelValidator.TranslationContext {

        protected final Locale locale;
        protected final String tenantId;

        protected TranslationContext(Locale locale, String tenantId) {
            this.locale = locale;
            this.tenantId = tenantId;
        }

        @Override
        public Locale getLocale() {
            return locale;
        }

        @Override
        public String getTenantId() {
            return tenantId;
        }
    }

    protected static ScopedModelValidator getValidator(ModelType modelType, CommandContext commandContext) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        // Returns null when no validator is registered for the type.
        return engineConfiguration.getScopedModelValidators().get(modelType);
    }

    /**
     * For callers already inside a command context; validates the model's stored JSON instead of a
     * supplied node.
     */
    public static ModelValidationResult validate(Model model, CommandContext commandContext) {
        ScopedModelValidator validator = getValidator(model.getModelType(), commandContext);
        JsonNode node = model.getModelJsonNode();
        if (node == null) {
            // A model without stored JSON is validated as an empty object, so the validator never
            // receives null.
            node = commandContext.getObjectMapper().createObjectNode();
        }
        return validate(model, node, validator);
    }

    protected static ModelValidationResult validate(Model model, JsonNode node, ScopedModelValidator validator) {
        if (validator == null) {
            return UNAVAILABLE_RESULT;
        }
        ModelValidatorResultAndContext context = new ModelValidatorResultAndContext(node, model);
        validator.validate(context);
        return context;
    }
}
