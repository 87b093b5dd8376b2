/*
 * Base for scoped validators that work from a model's palette, using the engine configuration held
 * by CommonServiceImpl. Subclasses look up the palette for a model, build a conversion context
 * from that palette with the engine's language settings, and load message bundles for a locale;
 * validate and getTranslations are left to subclasses.
 */
package com.jalvibex.design.engine.impl.validation;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.json.common.service.BaseModelConversionContext;
import com.jalvibex.palette.model.PaletteModel;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.flowable.common.engine.impl.service.CommonServiceImpl;

public abstract class PaletteBasedScopedValidator extends CommonServiceImpl<DesignEngineConfiguration> implements ScopedModelValidator {
    
    public PaletteBasedScopedValidator(DesignEngineConfiguration configuration) {
        super(configuration);
    }
    
    protected PaletteModel getPaletteModel(Model model) {
        return PaletteUtil.getPaletteModel(model, configuration);
    }
    
    protected BaseModelConversionContext createConversionContext(PaletteModel paletteModel) {
        BaseModelConversionContext context = new BaseModelConversionContext(paletteModel, null, null);
        // Primary and secondary language codes are read from the engine's language provider on
        // every call.
        context.setPrimaryLanguageCode(configuration.getLanguageProvider().getPrimaryLanguageCode());
        context.setSecondaryLanguageCodes(configuration.getLanguageProvider().getSecondaryLanguageCodes());
        return context;
    }
    
    /**
     * Returns null instead of throwing when no bundle exists for the base name and locale, so
     * callers must handle null.
     */
    protected ResourceBundle getBundle(String bundleBaseName, Locale locale) {
        try {
            return ResourceBundle.getBundle(bundleBaseName, locale);
        } catch (MissingResourceException ex) {
            return null;
        }
    }
}
