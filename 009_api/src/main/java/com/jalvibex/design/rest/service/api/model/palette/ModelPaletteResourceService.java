package com.jalvibex.design.rest.service.api.model.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.runtime.Model;

import org.springframework.core.io.Resource;

/**
 * Encapsulates the logic for the {@link ModelPaletteResource}.
 * 
 */
public interface ModelPaletteResourceService {

    /**
     * Returns the palette for the passed model (containing the element, the presentations, etc.)
     * 
     * @param model The model for which to get the palette. Cannot be null.
     * @return the appropriate JSON representation of the palette.
     */
    JsonNode getPaletteModelJson(Model model);
    
    /**
     * Returns the json with the translation of the palette for the passed model.
     * 
     * @param model The model for which to get the translations. Cannot be null.
     * @param language The language for which to get the translations. Cannot be null.
     * @return the appropriate JSON representation of the palette translations.
     */
    JsonNode getPaletteModelTranslations(Model model, String language);

    /**
     * Returns the presentation for which the id is specified from the palette of the model. This can, for example, be the SVG icon or the PNG icon. 
     * Returns null if a presentation could not be found.
     * 
     * @param model The model for which to get the palette presentation
     * @param presentationId determines the presentation to use; the actual value depends on the palette definition.
     * @param presentationType Contains the type of the presentation (eg: 'icon' or 'bigIcon', whereby big icon is expected to be a vector graphic format).
     * @return The resource for the presentation. Returns null if no presentation was found for the model.
     */
    Resource getPaletteElementPresentation(Model model, String presentationId, String presentationType);

}
