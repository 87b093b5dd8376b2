/*
 * Converts the model JSON into a CMMN model and runs the configured case validator over it, adding
 * one ValidationDto to the context for each entry it reports. The palette model resolved for the
 * context's model is used to build the conversion context before conversion happens. Translations
 * come from resource bundles whose base names are derived from the validator's validator sets.
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.cmmn.editor.json.converter.CmmnJsonConverter;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.validation.ValidationDto;
import com.jalvibex.design.engine.api.validation.ValidationType;
import com.jalvibex.json.common.service.BaseModelConversionContext;
import com.jalvibex.palette.model.PaletteModel;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.validation.CaseValidator;
import org.flowable.cmmn.validation.validator.ValidationEntry;
import org.flowable.cmmn.validation.validator.ValidatorSet;

public class CmmnScopedValidator extends PaletteBasedScopedValidator {

    /**
     * The same case validator drives validate and supplies the validator sets whose names pick the
     * translation bundles.
     */
    protected final CaseValidator validator;
    /**
     * Created once in the constructor and reused for every validate call on this instance.
     */
    protected final CmmnJsonConverter jsonConverter;

    public CmmnScopedValidator(CaseValidator validator, DesignEngineConfiguration configuration) {
        super(configuration);
        this.validator = validator;
        this.jsonConverter = new CmmnJsonConverter();
    }

    @Override
    public void validate(ValidationContext context) {
        JsonNode modelNode = context.getNode();

        // The conversion context is built from the resolved palette, so both must exist before the
        // JSON can be turned into a CMMN model.
        PaletteModel paletteModel = getPaletteModel(context.getModel());
        BaseModelConversionContext conversionContext = createConversionContext(paletteModel);

        CmmnModel cmmnModel = jsonConverter.convertToCmmnModel(modelNode, conversionContext);
        // Each entry becomes exactly one DTO, in the validator's order; an empty list adds nothing
        // to the context.
        List<ValidationEntry> entries = validator.validate(cmmnModel);
        for (ValidationEntry entry : entries) {
            context.addValidation(createValidationDto(entry));
        }
    }

    @Override
    public Map<String, String> getTranslations(TranslationContext context) {
        Locale requestedLocale = context.getLocale();

        Map<String, String> translations = new HashMap<>();
        for (ValidatorSet validatorSet : validator.getValidatorSets()) {
            // A validator set named "x" reads the bundle "x-design-validation".
            String bundleBaseName = validatorSet.getName() + "-design-validation";
            ResourceBundle bundle = getBundle(bundleBaseName, requestedLocale);

            // Sets without a bundle are skipped; when two bundles share a key, the bundle read
            // later overwrites the earlier value.
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    translations.put(key, bundle.getString(key));
                }
            }
        }
        
        return translations;
    }

    protected ValidationDto createValidationDto(ValidationEntry error) {
        ValidationDto dto = new ValidationDto();
        dto.setValidatorSetName(error.getValidatorSetName());

        dto.setProblemId(error.getProblem());
        dto.setDescription(error.getDefaultDescription());

        dto.setScopeDefinitionId(error.getCaseDefinitionId());
        dto.setScopeDefinitionName(error.getCaseDefinitionName());
        // Every DTO from this validator carries the fixed scope type "cmmn", whatever the entry
        // holds.
        dto.setScopeType("cmmn");

        dto.setLineNumber(error.getXmlLineNumber());
        dto.setColumnNumber(error.getXmlColumnNumber());

        dto.setActivityId(error.getItemId());
        dto.setActivityName(error.getItemName());

        // Only the Warning level maps to WARNING; any other level, including a null level, is
        // reported as ERROR.
        dto.setType(error.getLevel() == ValidationEntry.Level.Warning ? ValidationType.WARNING : ValidationType.ERROR);

        return dto;
    }
}
