/*
 * Lookups shared by JSON and model conversion contexts: the palette, and model info by reference
 * value.
 */
package com.jalvibex.json.common.service;

import com.jalvibex.editor.language.json.model.ModelInfo;
import com.jalvibex.palette.model.PaletteModel;

public interface CommonConversionContext {

    PaletteModel getPaletteModel();

    boolean hasModelInfoForId(String modelReferenceValue);

    ModelInfo getModelInfoForId(String modelReferenceValue);

}
