/*
 * Extracts variables from the context's current property; each implementation is identified by its
 * type string.
 */
package com.jalvibex.design.engine.impl.data.palette;

public interface PaletteVariableExtractor {
    
    String getType();
    
    void extractVariables(PaletteVariableExtractorContext context);

}
