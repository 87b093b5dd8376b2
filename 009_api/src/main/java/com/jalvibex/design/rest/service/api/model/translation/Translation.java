/*
 * Holds one translatable key together with the models that use it and a value for each language,
 * plus the rule for recording conflicting values. Values are gathered through
 * findOrCreateTranslationValue and TranslationValue.addValue. The first non-empty value for a
 * language is kept, and differing later ones go into otherValues, which hasOtherValues reports.
 * Models are added through addModel into an insertion-ordered set whose equality uses only key and
 * type, so a key found in several distinct models counts as global.
 */
package com.jalvibex.design.rest.service.api.model.translation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jalvibex.design.engine.api.ModelType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class Translation {
    
    protected String i18nKey;
    protected Collection<ModelInfo> models;
    
    /**
     * Key corresponds to the lang code, value is the translated value.
     */
    protected Map<String, TranslationValue> languageValues;
    
    public Translation(String i18nKey) {
        this.i18nKey = i18nKey;
    }
    
    public String getI18nKey() {
        return i18nKey;
    }
    
    public void setI18nKey(String i18nKey) {
        this.i18nKey = i18nKey;
    }
    
    public Collection<ModelInfo> getModels() {
        return models;
    }
    
    public void setModels(Collection<ModelInfo> models) {
        this.models = models;
    }
    
    /**
     * Lazily creates a LinkedHashSet, so adding the same key and type twice keeps one entry and
     * the first-added model stays first.
     */
    public void addModel(ModelInfo model) {
        if (this.models == null) {
            this.models = new LinkedHashSet<>();
        }
        
        this.models.add(model);
    }
    
    public Map<String, TranslationValue> getLanguageValues() {
        return languageValues;
    }
    
    public void setLanguageValues(Map<String, TranslationValue> languageValues) {
        this.languageValues = languageValues;
    }
    
    public TranslationValue getTranslationValue(String language) {
        if (languageValues == null) {
            return null;
        }
        
        return languageValues.get(language);
    }
    
    /**
     * Creates the map and the entry on first use, so callers can add values without null checks;
     * languages keep their insertion order.
     */
    public TranslationValue findOrCreateTranslationValue(String language) {
        if (this.languageValues == null) {
            this.languageValues = new LinkedHashMap<>();
        }
        
        return this.languageValues.computeIfAbsent(language, k -> new TranslationValue());
    }
    
    /**
     * Global means more than one distinct model uses this key; one model or none is not global.
     */
    public boolean isGlobal() {
        return models != null && models.size() > 1;
    }
    
    public boolean hasOtherValues() {
        // True when any language has collected a value that conflicts with its first one.
        return languageValues != null && !languageValues.isEmpty() && languageValues.values().stream().anyMatch(TranslationValue::hasOtherValues);
    }
    
    /**
     * Null fields are left out when Jackson serializes a value.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TranslationValue {
        
        protected String value;
        protected Collection<String> otherValues;
        
        public String getValue() {
            return value;
        }
        
        public void setValue(String value) {
            this.value = value;
        }
        
        public Collection<String> getOtherValues() {
            return otherValues;
        }
        
        public void setOtherValues(Collection<String> otherValues) {
            this.otherValues = otherValues;
        }
        
        public boolean hasOtherValues() {
            return this.otherValues != null && !this.otherValues.isEmpty();
        }
        
        /**
         * Null or empty input is ignored. Example: adding Hello, Hello, Hi leaves value Hello and
         * otherValues {Hi}. Comparison is case-sensitive, so adding hello would also be kept as
         * another value.
         */
        public void addValue(String value) {
            if (StringUtils.isNotEmpty(value)) {
                if (this.value == null) {
                    this.value = value;
                    
                } else if (!this.value.equals(value)) {
                    if (this.otherValues == null) {
                        this.otherValues = new LinkedHashSet<>();
                    }
                    
                    this.otherValues.add(value);
                }
            }
        }
    }
    
    public static class ModelInfo {
        
        protected String modelKey;
        protected String modelName;
        protected ModelType modelType;
        
        public String getModelKey() {
            return modelKey;
        }
        
        public void setModelKey(String modelKey) {
            this.modelKey = modelKey;
        }
        
        public String getModelName() {
            return modelName;
        }
        
        public void setModelName(String modelName) {
            this.modelName = modelName;
        }
        
        public ModelType getModelType() {
            return modelType;
        }
        
        public void setModelType(ModelType modelType) {
            this.modelType = modelType;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ModelInfo modelInfo = (ModelInfo) o;
            // The model name is ignored, so the same key and type under a different name counts as
            // the same model.
            return Objects.equals(modelKey, modelInfo.modelKey) && modelType == modelInfo.modelType;
        }
        
        @Override
        public int hashCode() {
            // Uses the same fields as equals, so sets treat models with an equal key and type as
            // one entry.
            return Objects.hash(modelKey, modelType);
        }
    }
}
