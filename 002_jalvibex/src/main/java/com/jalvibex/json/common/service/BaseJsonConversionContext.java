/*
 * Simple JSON conversion context. It holds a palette model, plus language codes set through
 * setters. Its model-info lookups, by id or by key and type, find nothing: they give false or
 * null.
 */
package com.jalvibex.json.common.service;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.language.json.model.ModelInfo;
import com.jalvibex.palette.model.PaletteModel;

import java.util.Collection;

public class BaseJsonConversionContext implements JsonConversionContext {

    protected final PaletteModel paletteModel;
    protected String primaryLanguageCode;
    protected Collection<String> secondaryLanguageCodes;

    public BaseJsonConversionContext(PaletteModel paletteModel) {
        this.paletteModel = paletteModel;
    }

    @Override
    public PaletteModel getPaletteModel() {
        return paletteModel;
    }

    @Override
    public boolean hasModelInfoForId(String modelReferenceValue) {
        // Always false here, so callers will not find model info for any reference through this
        // class.
        return false;
    }

    @Override
    public ModelInfo getModelInfoForId(String modelReferenceValue) {
        return null;
    }

    @Override
    public String getPrimaryLanguageCode() {
        return this.primaryLanguageCode;
    }

    public void setPrimaryLanguageCode(final String primaryLanguageCode) {
        this.primaryLanguageCode = primaryLanguageCode;
    }

    @Override
    public Collection<String> getSecondaryLanguageCodes() {
        // Returns null when no codes have been set. BaseModelConversionContext gives an empty list
        // in that case.
        return this.secondaryLanguageCodes;
    }

    public void setSecondaryLanguageCodes(final Collection<String> secondaryLanguageCodes) {
        this.secondaryLanguageCodes = secondaryLanguageCodes;
    }

    @Override
    public boolean hasModelInfoForKey(String modelKey, ModelType modelType) {
        return false;
    }

    @Override
    public ModelInfo getModelInfoByKey(String modelKey, ModelType modelType) {
        return null;
    }

}
