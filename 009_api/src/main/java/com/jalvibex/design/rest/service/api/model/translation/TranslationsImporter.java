/*
 * Writes translations keyed by i18n key, in the shape TranslationsExtractor produces, back into a
 * package model and its palette-based child models, then saves each changed model.
 * importTranslationsIntoModels calls applyTranslations, which edits each model's JSON tree in
 * place through ObjectNode casts. It collects, by model id, the trees of the models that report a
 * change, and only those are saved. The apply methods read the same layout the extractor uses:
 * package name and page labels under their i18n objects, and shape fields named after the
 * lowercased palette property id, with "-run" runtime copies and "-RT" keys for diverging runtime
 * texts. All lookups go through getTranslationValue, so a missing key or language leaves a field
 * untouched.
 */
package com.jalvibex.design.rest.service.api.model.translation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.language.LanguageProvider;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.editor.json.shape.Shape;
import com.jalvibex.editor.json.shape.ShapeProcessingContextImpl;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.property.Property;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class TranslationsImporter extends BaseTranslationsService {

    /**
     * Used only to persist models whose JSON changed.
     */
    protected final ModelService modelService;

    public TranslationsImporter(LanguageProvider languageProvider, DesignEngineConfiguration engineConfiguration, ModelService modelService) {
        super(languageProvider, engineConfiguration);
        this.modelService = modelService;
    }

    /**
     * Each changed model is saved as a new version, attributed to the current user and without a
     * lock check. The content is the mutated tree serialized to a string.
     */
    public void importTranslationsIntoModels(Model packageModel, Collection<Model> childModel, Map<String, Translation> translations) {
        Map<String, JsonNode> updatedModelNodes = applyTranslations(packageModel, childModel, translations);

        for (Map.Entry<String, JsonNode> entry : updatedModelNodes.entrySet()) {
            modelService.createModelUpdateBuilder()
                    .modelId(entry.getKey())
                    .content(entry.getValue().toString())
                    .newVersion()
                    .updateUserId(DesignSecurityUtils.getCurrentUserSecurityScope().getUserId())
                    .withoutLockCheck()
                    .update();
        }
    }

    /**
     * Keyed by model id. Because this is a HashMap, the order in which models are saved is not
     * defined.
     */
    protected Map<String, JsonNode> applyTranslations(Model packageModel,
            Collection<Model> childModels, Map<String, Translation> translations) {

        Map<String, JsonNode> updatedModelNodes = new HashMap<>();

        JsonNode packageModelNode = packageModel.getModelJsonNode();
        // A null package tree makes applyAppTranslations return false, so the package is not
        // saved.
        if (applyAppTranslations(packageModelNode, translations)) {
            updatedModelNodes.put(packageModel.getId(), packageModelNode);
        }

        for (Model childModel : childModels) {
            if (PALETTE_MODEL_WITH_TRANSLATIONS.contains(childModel.getModelType())
                    && applyPaletteModelTranslations(childModel, translations)) {
                updatedModelNodes.put(childModel.getId(), childModel.getModelJsonNode());
            }
        }

        return updatedModelNodes;
    }

    /**
     * Returns whether any field was written. The package's name and page labels are set from the
     * primary language, and each existing language object gets its "name" or "label" from the
     * matching secondary language.
     */
    protected boolean applyAppTranslations(JsonNode modelNode, Map<String, Translation> translations) {
        if (modelNode == null) {
            return false;
        }

        boolean modelUpdated = false;
        JsonNode i18nNode = modelNode.path("i18n");

        String i18nKey = i18nNode.path("key").path("name").asText(null);
        Translation translation = translations.get(i18nKey);
        // Here a non-empty value always counts as an update, even when it equals the current text.
        // The palette paths below compare against the old value first.
        if (translation != null) {
            String translationValue = getTranslationValue(languageProvider.getPrimaryLanguageCode(), translation);
            if (StringUtils.isNotEmpty(translationValue)) {
                ((ObjectNode) modelNode).put("name", translationValue);
                modelUpdated = true;
            }

            // Languages are taken from the fields already present in the model's i18n object. A
            // language that exists only in the translation map is not added here.
            Iterator<Map.Entry<String, JsonNode>> i18nFields = i18nNode.fields();
            while (i18nFields.hasNext()) {
                Map.Entry<String, JsonNode> field = i18nFields.next();
                String i18nProperty = field.getKey();
                if ("key".equals(i18nProperty)) {
                    continue;
                }

                JsonNode valueNode = field.getValue();
                String secondaryTranslationValue = getTranslationValue(i18nProperty, translation);
                if (StringUtils.isNotEmpty(secondaryTranslationValue)) {
                    ((ObjectNode) valueNode).put("name", secondaryTranslationValue);
                    modelUpdated = true;
                }
            }
        }

        for (JsonNode page : modelNode.path("pages")) {
            JsonNode pageI18n = page.path("i18n");

            String pageI18nKey = pageI18n.path("key").path("label").asText(null);
            // Pages without a key, or whose key is not in the map, are left unchanged.
            if (StringUtils.isEmpty(pageI18nKey)) {
                continue;
            }

            Translation pageTranslation = translations.get(pageI18nKey);
            if (pageTranslation == null) {
                continue;
            }

            String translationValue = getTranslationValue(languageProvider.getPrimaryLanguageCode(), pageTranslation);
            if (StringUtils.isNotEmpty(translationValue)) {
                ((ObjectNode) page).put("label", translationValue);
                modelUpdated = true;
            }

            Iterator<Map.Entry<String, JsonNode>> i18nFields = pageI18n.fields();
            while (i18nFields.hasNext()) {
                Map.Entry<String, JsonNode> field = i18nFields.next();
                String i18nProperty = field.getKey();
                if ("key".equals(i18nProperty)) {
                    continue;
                }

                JsonNode valueNode = field.getValue();
                String secondaryTranslationValue = getTranslationValue(i18nProperty, pageTranslation);
                if (StringUtils.isNotEmpty(secondaryTranslationValue)) {
                    ((ObjectNode) valueNode).put("label", secondaryTranslationValue);
                    modelUpdated = true;
                }
            }
        }

        return modelUpdated;
    }

    protected boolean applyPaletteModelTranslations(Model model, Map<String, Translation> translations) {
        JsonNode modelNode = model.getModelJsonNode();
        if (modelNode == null) {
            return false;
        }

        PaletteModel paletteModel = PaletteUtil.getPaletteModel(model, engineConfiguration);
        // reduce only runs after map has processed each shape, so every shape gets all its
        // properties written. A short-circuiting match would stop after the first changed shape
        // and leave the remaining shapes untranslated.
        boolean modelUpdated = new ShapeProcessingContextImpl(paletteModel, modelNode)
                .shapes()
                .map((shape) -> {
                    boolean shapeUpdated = false;

                    for (Property property : shape.shapeStencilProperties().values()) {
                        // Uses the same branch order as the extractor, so a multi-language
                        // property is never also handled as an item list.
                        if (Boolean.TRUE.equals(property.getMultiLanguage())) {

                            if (applyTranslationsForMultiLanguageProperty(property, shape, translations)) {
                                shapeUpdated = true;
                            }

                        } else if ("Complex".equals(property.getType())
                                || "FormList".equals(property.getType())
                                || "DataTableColumns".equals(property.getType())) {

                            if (applyTranslationForComplexOrFormListProperty(property, shape, translations)) {
                                shapeUpdated = true;
                            }
                        }
                    }

                    return shapeUpdated;
                })
                .reduce(Boolean.FALSE, (b1, b2) -> b1 || b2);
        return modelUpdated;
    }

    /**
     * Returns false without a key, and also when the key has no translation in the map.
     */
    protected boolean applyTranslationsForMultiLanguageProperty(Property property, Shape shape, Map<String, Translation> translations) {
        JsonNode shapeProperties = shape.shapeProperties();
        String propertyId = property.getId().toLowerCase(Locale.ROOT);
        String i18nKey = shapeProperties.path(propertyId + "_i18n-key").asText(null);
        if (StringUtils.isEmpty(i18nKey)) {
            return false;
        }

        boolean shapeUpdated = false;
        Translation translation = translations.get(i18nKey);
        if (translation != null) {

            if (applyTranslation(property, propertyId, i18nKey, languageProvider.getPrimaryLanguageCode(), shapeProperties, translation, translations)) {
                shapeUpdated = true;
            }

            // The primary text is written both to "<id>" and to "<id>_<primary>", for example
            // "label" and "label_en". The extractor reads only "<id>", but this keeps both fields
            // consistent.
            if (applyTranslation(property, propertyId + "_" + languageProvider.getPrimaryLanguageCode(), i18nKey,
                    languageProvider.getPrimaryLanguageCode(), shapeProperties, translation, translations)) {
                shapeUpdated = true;
            }

            for (String langCode : languageProvider.getSecondaryLanguageCodes()) {
                if (applyTranslation(property, propertyId + "_" + langCode, i18nKey, langCode,
                        shapeProperties, translation, translations)) {
                    shapeUpdated = true;
                }
            }
        }

        return shapeUpdated;
    }

    /**
     * Returns true only when a write actually changed a field. A null translation value never
     * overwrites, while a missing field counts as "".
     */
    protected boolean applyTranslation(Property property, String propertyId, String i18nKey, String langCode,
            JsonNode shapeProperties, Translation translation, Map<String, Translation> translations) {

        boolean shapeUpdated = false;
        String translationValue = getTranslationValue(langCode, translation);

        // The old design text is read before it is overwritten, so the runtime check below
        // compares against the text as it was before the import.
        String oldValue = shapeProperties.path(propertyId).asText("");
        if (translationValue != null && !translationValue.equals(oldValue)) {
            ((ObjectNode) shapeProperties).put(propertyId, translationValue);
            shapeUpdated = true;
        }

        if (Boolean.TRUE.equals(property.getRuntime())) {
            // The runtime text comes from the separate "<key>-RT" entry that the extractor creates
            // when the runtime and design texts diverge.
            String translationRtValue = getTranslationValue(langCode, translations.get(i18nKey + "-RT"));
            String runPropertyId = propertyId + "-run";
            String oldRunValue = shapeProperties.path(runPropertyId).asText("");

            // Without a "-RT" translation, the "-run" field follows the new design text only if it
            // previously equalled the old design text. Example: old design "Save", old run "Save",
            // translation "Sichern" sets run to "Sichern", but an old run of "Store" is kept. With
            // a "-RT" translation, that text is written whenever it differs.
            if (translationRtValue == null) {
                if (translationValue != null && oldRunValue.equals(oldValue) && !translationValue.equals(oldRunValue)) {
                    ((ObjectNode) shapeProperties).put(runPropertyId, translationValue);
                    shapeUpdated = true;
                }
            } else if (!translationRtValue.equals(oldRunValue)) {
                ((ObjectNode) shapeProperties).put(runPropertyId, translationRtValue);
                shapeUpdated = true;
            }
        }

        return shapeUpdated;
    }

    protected boolean applyTranslationForComplexOrFormListProperty(Property property, Shape shape, Map<String, Translation> translations) {
        boolean shapeUpdated = false;

        JsonNode shapeProperties = shape.shapeProperties();
        String propertyId = property.getId().toLowerCase(Locale.ROOT);
        JsonNode propertyItems = shapeProperties.path(propertyId).path("items");
        // Uses the same gate and item layout as the extractor: the item field holds the primary
        // text, and "i18n.<lang>.<field>" holds the secondary texts.
        if (!propertyItems.isEmpty() && hasTranslatableProperty(property.getComplexItems())) {
            for (JsonNode propertyItem : propertyItems) {
                JsonNode propertyI18n = propertyItem.path("i18n");

                JsonNode itemKeys = propertyI18n.path("key");
                Iterator<Map.Entry<String, JsonNode>> itemKeyFields = itemKeys.fields();
                while (itemKeyFields.hasNext()) {
                    Map.Entry<String, JsonNode> field = itemKeyFields.next();
                    String propertyName = field.getKey();
                    String i18nKey = field.getValue().asText(null);

                    Translation translation = translations.get(i18nKey);
                    if (translation == null) {
                        continue;
                    }

                    String translationValue = getTranslationValue(languageProvider.getPrimaryLanguageCode(), translation);
                    // A missing field counts as "", so any non-null translation is written into
                    // it.
                    String oldValue = propertyItem.path(propertyName).asText("");
                    if (translationValue != null && !translationValue.equals(oldValue)) {
                        ((ObjectNode) propertyItem).put(propertyName, translationValue);
                        shapeUpdated = true;
                    }

                    for (String langCode : languageProvider.getSecondaryLanguageCodes()) {
                        String langTranslationValue = getTranslationValue(langCode, translation);
                        String langOldValue = propertyI18n.path(langCode).path(propertyName).asText("");
                        if (langTranslationValue != null && !langTranslationValue.equals(langOldValue)) {
                            // withObjectProperty reuses or creates the "i18n" and language
                            // objects. Unlike the package path, this adds a language the item did
                            // not have before.
                            propertyItem.withObjectProperty("i18n").withObjectProperty(langCode).put(propertyName, langTranslationValue);
                            shapeUpdated = true;
                        }
                    }
                }
            }
        }

        return shapeUpdated;
    }

    /**
     * Null-safe on both sides: a missing Translation, or a language with no value, gives null.
     * Callers treat null as "leave unchanged".
     */
    protected String getTranslationValue(String language, Translation translation) {
        if (translation == null) {
            return null;
        }

        Translation.TranslationValue value = translation.getTranslationValue(language);
        return value != null ? value.getValue() : null;
    }

}
