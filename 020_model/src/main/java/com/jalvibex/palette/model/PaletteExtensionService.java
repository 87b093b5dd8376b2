/*
 * Declares two ways to build one merged palette model: from a template, a base and patches, or
 * from a base and patches alone.
 */
package com.jalvibex.palette.model;

import java.util.Collection;

public interface PaletteExtensionService {
    
    PaletteModel createPaletteModel(PaletteModel globalPatchPaletteModel, PaletteModel basePaletteModel, Collection<PaletteModel> patchPaletteModels);
    
    PaletteModel createPaletteModel(PaletteModel basePaletteModel, Collection<PaletteModel> patchPaletteModels);
    
}
