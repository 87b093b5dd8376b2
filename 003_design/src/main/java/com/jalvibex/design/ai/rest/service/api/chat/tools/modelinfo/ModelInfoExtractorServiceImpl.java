// Stand-in: the AI chat and model-generation part is not in this tree; this type holds only what
// RestAiAutoConfiguration and DesignAiRestConfiguration construct and call, and does no AI work.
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
