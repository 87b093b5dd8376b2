/*
 * Validates a BPMN model by converting its JSON form into a Flowable BpmnModel and running the
 * injected ProcessValidator on it. The conversion uses a context built from the palette model that
 * PaletteBasedScopedValidator looks up for the model being validated. Each Flowable
 * ValidationError is copied into a ValidationDto and added to the context. Translations come from
 * one resource bundle for each of the validator's sets rather than a single bundle.
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.validation.ValidationDto;
import com.jalvibex.design.engine.api.validation.ValidationType;
import com.jalvibex.editor.language.json.converter.BpmnJsonConverter;
import com.jalvibex.json.common.service.BaseModelConversionContext;
import com.jalvibex.palette.model.PaletteModel;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.validation.ProcessValidator;
import org.flowable.validation.ValidationError;
import org.flowable.validation.validator.ValidatorSet;

public class BpmnScopedValidator extends PaletteBasedScopedValidator {

    protected final ProcessValidator validator;
    protected final BpmnJsonConverter jsonConverter;

    public BpmnScopedValidator(ProcessValidator validator, DesignEngineConfiguration configuration) {
        super(configuration);
        this.validator = validator;
        // One converter instance is created per validator and reused for every validate call.
        this.jsonConverter = new BpmnJsonConverter();
    }

    @Override
    public void validate(ValidationContext context) {
        JsonNode modelNode = context.getNode();
        PaletteModel paletteModel = getPaletteModel(context.getModel());
        BaseModelConversionContext conversionContext = createConversionContext(paletteModel);
        BpmnModel bpmnModel = jsonConverter.convertToBpmnModel(modelNode, conversionContext);
        // Returns Flowable's errors and warnings together; the warning flag is preserved in
        // createValidationDto.
        List<ValidationError> errors = validator.validate(bpmnModel);
        for (ValidationError error : errors) {
            context.addValidation(createValidationDto(error));
        }
    }

    /**
     * Uses the error's own validator set name and process definition id and name rather than the
     * model from the context, and also copies the XML line and column numbers.
     */
    protected ValidationDto createValidationDto(ValidationError error) {
        ValidationDto dto = new ValidationDto();
        dto.setValidatorSetName(error.getValidatorSetName());
        dto.setProblemId(error.getProblem());
        dto.setDescription(error.getDefaultDescription());
        dto.setScopeDefinitionId(error.getProcessDefinitionId());
        dto.setScopeDefinitionName(error.getProcessDefinitionName());
        // Fixed to "bpmn" instead of being taken from the model type as the base class does.
        dto.setScopeType("bpmn");
        dto.setLineNumber(error.getXmlLineNumber());
        dto.setColumnNumber(error.getXmlColumnNumber());
        dto.setActivityId(error.getActivityId());
        dto.setActivityName(error.getActivityName());
        dto.setType(error.isWarning() ? ValidationType.WARNING : ValidationType.ERROR);
        return dto;
    }

    @Override
    public Map<String, String> getTranslations(TranslationContext context) {
        Locale requestedLocale = context.getLocale();
        Map<String, String> translations = new HashMap<>();
        for (ValidatorSet validatorSet : validator.getValidatorSets()) {
            // Example: a validator set named "x" is looked up as bundle "x-design-validation";
            // sets without a bundle add nothing.
            String bundleBaseName = validatorSet.getName() + "-design-validation";
            ResourceBundle bundle = getBundle(bundleBaseName, requestedLocale);
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // Keys from later validator sets replace equal keys from earlier ones.
                    translations.put(key, bundle.getString(key));
                }
            }
        }
        return translations;
    }
}
