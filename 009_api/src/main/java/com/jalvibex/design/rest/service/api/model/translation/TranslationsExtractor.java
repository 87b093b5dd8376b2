/*
 * Collects translatable texts from a package model and its palette-based child models into one map
 * keyed by i18n key. Each Translation gathers the per-language values for its key and the models
 * that use that key. extractTranslations first reads the package name and page labels, then walks
 * each child whose type is in PALETTE_MODEL_WITH_TRANSLATIONS. For those children it resolves the
 * palette, so each shape's stencil properties say which shape fields are multi-language texts and
 * which are item lists with their own keys. Every path ends in the value-based addTranslation,
 * which drops empty keys and merges entries for a key shared by several models.
 */
package com.jalvibex.design.rest.service.api.model.translation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.language.LanguageProvider;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.editor.json.shape.Shape;
import com.jalvibex.editor.json.shape.ShapeProcessingContextImpl;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.property.Property;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class TranslationsExtractor extends BaseTranslationsService {

    public TranslationsExtractor(LanguageProvider languageProvider, DesignEngineConfiguration engineConfiguration) {
        super(languageProvider, engineConfiguration);
    }

    /**
     * The LinkedHashMap keeps keys in first-seen order: the package name, then page labels, then
     * child models in collection order. Children of other types contribute nothing.
     */
    public Map<String, Translation> extractTranslations(Model packageModel, Collection<Model> childModels) {
        Map<String, Translation> translations = new LinkedHashMap<>();
        addPackageTranslations(packageModel, translations);

        for (Model model : childModels) {
            if (PALETTE_MODEL_WITH_TRANSLATIONS.contains(model.getModelType())) {
                addPaletteBasedModelTranslations(model, translations);
            }
        }

        return translations;
    }

    /**
     * Expects an "i18n" object holding "key": {"name": K} plus one object per language code with
     * its own "name". The primary language's text is the model's top-level "name" field. A null
     * JSON tree yields nothing.
     */
    protected void addPackageTranslations(Model packageModel, Map<String, Translation> translations) {
        JsonNode modelNode = packageModel.getModelJsonNode();
        if (modelNode == null) {
            return;
        }

        Translation.ModelInfo modelInfo = createModelInfo(packageModel);

        JsonNode i18nNode = modelNode.path("i18n");

        // When "i18n" or its key is absent, i18nKey is null and every addTranslation call below is
        // ignored, although the loop still runs.
        String i18nKey = i18nNode.path("key").path("name").asText(null);
        addTranslation(languageProvider.getPrimaryLanguageCode(), i18nKey, modelNode.path("name").asText(null), translations, modelInfo);
        Iterator<Map.Entry<String, JsonNode>> i18nFields = i18nNode.fields();
        while (i18nFields.hasNext()) {
            Map.Entry<String, JsonNode> field = i18nFields.next();
            String i18nProperty = field.getKey();
            // "key" holds the key itself, not a language. Every other field name of the i18n
            // object is treated as a language code.
            if ("key".equals(i18nProperty)) {
                continue;
            }

            JsonNode i18nValueNode = field.getValue().path("name");
            // Only languages whose object actually carries a non-null "name" are recorded.
            if (!i18nValueNode.isMissingNode() && !i18nValueNode.isNull()) {
                addTranslation(i18nProperty, i18nKey, i18nValueNode.asText(null), translations, modelInfo);
            }
        }

        // Pages follow the same pattern with "label" in place of "name". A missing "pages" node
        // iterates nothing.
        for (JsonNode page : modelNode.path("pages")) {
            JsonNode pageI18n = page.path("i18n");
            String pageI18nKey = pageI18n.path("key").path("label").asText(null);
            // Unlike the package name, a page without a key is skipped before any call is made.
            if (StringUtils.isEmpty(pageI18nKey)) {
                continue;
            }

            addTranslation(languageProvider.getPrimaryLanguageCode(), pageI18nKey, page.path("label").asText(null), translations, modelInfo);

            Iterator<Map.Entry<String, JsonNode>> pageI18nFields = pageI18n.fields();
            while (pageI18nFields.hasNext()) {
                Map.Entry<String, JsonNode> field = pageI18nFields.next();
                String i18nProperty = field.getKey();
                if ("key".equals(i18nProperty)) {
                    continue;
                }

                JsonNode i18nValueNode = field.getValue().path("label");
                if (!i18nValueNode.isMissingNode() && !i18nValueNode.isNull()) {
                    addTranslation(i18nProperty, pageI18nKey, i18nValueNode.asText(null), translations, modelInfo);
                }
            }
        }
    }

    protected void addPaletteBasedModelTranslations(Model model, Map<String, Translation> translations) {
        JsonNode modelNode = model.getModelJsonNode();
        if (modelNode == null) {
            return;
        }

        PaletteModel paletteModel = PaletteUtil.getPaletteModel(model, engineConfiguration);
        Translation.ModelInfo modelInfo = createModelInfo(model);

        // Each shape's stencil properties come from the palette, so a property's type and flags
        // decide how the shape's JSON fields are read.
        new ShapeProcessingContextImpl(paletteModel, modelNode)
                .shapes()
                .forEach((shape) -> {
                    for (Property property : shape.shapeStencilProperties().values()) {
                        // Multi-language is tested first, so a multi-language property of type
                        // Complex goes only through the first branch.
                        if (Boolean.TRUE.equals(property.getMultiLanguage())) {
                            addTranslationsForMultiLanguageProperty(property, shape, translations, modelInfo);

                        } else if ("Complex".equals(property.getType())
                                || "FormList".equals(property.getType())
                                || "DataTableColumns".equals(property.getType())) {

                            addTranslationForComplexOrFormListProperty(property, shape, translations, modelInfo);

                        }
                    }
                });
    }

    /**
     * Central sink for every extracted text. For example, key "btn.save" found in two models gives
     * one Translation listing both ModelInfo entries, with each text added under its language
     * code. Values may be null and are passed on as they are.
     */
    protected void addTranslation(String langCode, String key, String value,
            Map<String, Translation> translations, Translation.ModelInfo model) {

        if (StringUtils.isNotEmpty(key)) {
            Translation translation = translations.computeIfAbsent(key, Translation::new);
            translation.addModel(model);
            translation.findOrCreateTranslationValue(langCode).addValue(value);
        }
    }

    protected void addTranslation(Property property, String propertyId, String langCode, String i18nKey,
            JsonNode shapeProperties, Map<String, Translation> translations, Translation.ModelInfo model) {

        // A missing field gives a null value, which is still recorded under the key.
        String value = shapeProperties.path(propertyId).asText(null);
        addTranslation(langCode, i18nKey, value, translations, model);

        // Only runtime-capable properties with a non-empty design text get a runtime entry.
        // Example: design "Save" and "-run" field "Store" add "Store" under key "k-RT". A "-run"
        // field of " Save " adds nothing, because the trimmed texts match.
        if (Boolean.TRUE.equals(property.getRuntime()) && StringUtils.isNotEmpty(value)) {
            String runtimeValue = shapeProperties.path(propertyId + "-run").asText(null);
            if (StringUtils.isNotEmpty(runtimeValue) && isRuntimeValueDifferent(value, runtimeValue)) {
                addTranslation(langCode, i18nKey + "-RT", runtimeValue, translations, model);
            }
        }
    }

    /**
     * Shape fields are named after the lowercased property id. Id "Label" with secondary language
     * "de" uses "label_i18n-key" for the key, "label" for the primary text and "label_de" for the
     * German text. Without a key, the property is ignored.
     */
    protected void addTranslationsForMultiLanguageProperty(Property property, Shape shape, Map<String, Translation> translations,
            Translation.ModelInfo model) {

        JsonNode shapeProperties = shape.shapeProperties();
        String propertyId = property.getId().toLowerCase(Locale.ROOT);
        String i18nKey = shapeProperties.path(propertyId + "_i18n-key").asText(null);
        if (StringUtils.isNotEmpty(i18nKey)) {

            addTranslation(property, propertyId, languageProvider.getPrimaryLanguageCode(), i18nKey, shapeProperties, translations, model);

            for (String secondaryLanguageCode : languageProvider.getSecondaryLanguageCodes()) {
                String languageProperty = propertyId + "_" + secondaryLanguageCode;

                addTranslation(property, languageProperty, secondaryLanguageCode, i18nKey, shapeProperties, translations, model);
            }
        }
    }

    protected void addTranslationForComplexOrFormListProperty(Property property, Shape shape,
            Map<String, Translation> translations, Translation.ModelInfo model) {

        // Each entry of the property's "items" array has an "i18n.key" object mapping an item
        // field name to its key. The primary text sits in that item field, and secondary texts sit
        // at "i18n.<lang>.<field>".
        String propertyId = property.getId().toLowerCase(Locale.ROOT);

        JsonNode shapeProperties = shape.shapeProperties();
        JsonNode propertyItems = shapeProperties.path(propertyId).path("items");
        // isEmpty is true for a missing node, so shapes without items are skipped. Even when items
        // exist, they are read only if the palette's complex item definitions pass
        // hasTranslatableProperty.
        if (!propertyItems.isEmpty() && hasTranslatableProperty(property.getComplexItems())) {
            for (JsonNode propertyItem : propertyItems) {
                JsonNode propertyI18n = propertyItem.path("i18n");

                JsonNode itemKeys = propertyI18n.path("key");
                Iterator<Map.Entry<String, JsonNode>> itemKeyFields = itemKeys.fields();
                while (itemKeyFields.hasNext()) {
                    Map.Entry<String, JsonNode> field = itemKeyFields.next();
                    String propertyName = field.getKey();
                    String i18nKey = field.getValue().asText(null);

                    if (StringUtils.isNotEmpty(i18nKey)) {
                        String value = propertyItem.path(propertyName).asText(null);
                        addTranslation(languageProvider.getPrimaryLanguageCode(), i18nKey, value, translations, model);

                        for (String langCode : languageProvider.getSecondaryLanguageCodes()) {
                            // A language absent from the item gives null, which is still recorded
                            // for that language.
                            value = propertyI18n.path(langCode).path(propertyName).asText(null);

                            addTranslation(langCode, i18nKey, value, translations, model);
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares trimmed texts so that whitespace-only differences do not count. Two nulls compare
     * as equal.
     */
    protected boolean isRuntimeValueDifferent(String designValue, String runtimeValue) {
        return !StringUtils.equals(StringUtils.trim(designValue), StringUtils.trim(runtimeValue));
    }

    /**
     * Records the type, key and name of the model in which a key occurs.
     */
    protected Translation.ModelInfo createModelInfo(Model model) {
        Translation.ModelInfo info = new Translation.ModelInfo();
        info.setModelType(model.getModelType());
        info.setModelKey(model.getKey());
        info.setModelName(model.getName());
        return info;
    }

}
