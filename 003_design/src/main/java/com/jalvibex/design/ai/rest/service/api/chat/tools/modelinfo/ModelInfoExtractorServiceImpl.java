package com.jalvibex.design.ai.rest.service.api.chat.tools.modelinfo;

import com.jalvibex.palette.api.PaletteRepositoryService;

/**
 * Extracts model information for the AI chat tools from the palettes.
 */
public class ModelInfoExtractorServiceImpl implements ModelInfoExtractorService {

    protected final PaletteRepositoryService paletteRepositoryService;

    public ModelInfoExtractorServiceImpl(PaletteRepositoryService paletteRepositoryService) {
        this.paletteRepositoryService = paletteRepositoryService;
    }
}
