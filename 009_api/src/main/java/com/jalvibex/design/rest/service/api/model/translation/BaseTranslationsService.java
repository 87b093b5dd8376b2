/*
 * Base for translation services, holding the language provider, the engine configuration, suffix
 * constants for palette property keys, and the set of model types that carry translations.
 */
package com.jalvibex.design.rest.service.api.model.translation;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.impl.language.LanguageProvider;
import com.jalvibex.palette.model.property.Property;

import java.util.Collection;
import java.util.EnumSet;

public abstract class BaseTranslationsService {
    
    protected static final String PALETTE_PROPERTY_I18N_KEY_SUFFIX = "_i18n-key";
    protected static final String PALETTE_PROPERTY_TRANSLATION_RUNTIME_SUFFIX = "-RT";
    protected static final String PALETTE_PROPERTY_JSON_RUNTIME_SUFFIX = "-run";
    
    protected final Collection<ModelType> PALETTE_MODEL_WITH_TRANSLATIONS = EnumSet.of(
            ModelType.bpmn,
            ModelType.cmmn,
            ModelType.form,
            ModelType.page
    );
    
    protected final LanguageProvider languageProvider;
    protected final DesignEngineConfiguration engineConfiguration;
    
    public BaseTranslationsService(LanguageProvider languageProvider, DesignEngineConfiguration engineConfiguration) {
        this.languageProvider = languageProvider;
        this.engineConfiguration = engineConfiguration;
    }
    
    /**
     * True only when at least one property's multi-language flag equals Boolean.TRUE. A null or
     * empty collection counts as not translatable, and so does a property whose flag is null.
     */
    protected boolean hasTranslatableProperty(Collection<Property> properties) {
        return properties != null && !properties.isEmpty()
                && properties.stream().anyMatch(prop -> Boolean.TRUE.equals(prop.getMultiLanguage()));
    }
}
