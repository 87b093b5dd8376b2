package com.jalvibex.design.rest.service.api.model.palette;

/**
 * Types that can be passed to {@link ModelPaletteResourceService#getPaletteElementPresentation(com.jalvibex.design.engine.api.runtime.Model, String, String)}.
 * 
 */
public interface PalettePresentations {

    /**
     * Matched case-insensitively. Each value also keys its own presentation cache.
     */
    String ICON = "icon";

    String BIG_ICON = "bigIcon";
    
    String BASE64_ICON = "base64Icon";
}
