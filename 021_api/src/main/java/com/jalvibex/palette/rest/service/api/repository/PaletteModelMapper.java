/*
 * Declares the conversions from engine Model objects to palette REST responses, single and list,
 * with and without content, as a Spring component. A boolean context flag travels through every
 * call and decides, through shouldIncludeStarred, whether the starred property is filled.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.jalvibex.design.engine.api.runtime.Model;

import java.util.List;

import org.mapstruct.Condition;
import org.mapstruct.Context;
import org.mapstruct.InheritConfiguration;
import org.mapstruct.IterableMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;

@Mapper(componentModel = "spring")
public interface PaletteModelMapper {

    @Mappings({
            // The response's scopeType is taken from the model's palette definition category;
            // starred is mapped only when the condition below returns true.
            @Mapping(target = "scopeType", source = "paletteDefinitionCategory"),
            @Mapping(target = "starred", conditionQualifiedByName = "shouldIncludeStarred")
    })
    PaletteModelResponse map(Model model, @Context boolean shouldIncludeStarInformation);

    List<PaletteModelResponse> map(List<Model> models, @Context boolean shouldIncludeStarInformation);

    /**
     * Reuses the field rules of map and adds content from the model JSON node; the name lets the
     * list variant pick this method for each element.
     */
    @Named("withContent")    
    @Mapping(target = "content", source = "modelJsonNode")
    @InheritConfiguration(name = "map")
    PaletteModelDetailsResponse mapWithContent(Model model, @Context boolean shouldIncludeStarInformation);

    @IterableMapping(qualifiedByName = "withContent")
    List<PaletteModelDetailsResponse> mapWithContent(List<Model> models, @Context boolean shouldIncludeStarInformation);

    /**
     * Ignores the model and returns only the context flag, so starred is copied for every model in
     * a call or for none.
     */
    @Condition
    @Named("shouldIncludeStarred")
    default boolean shouldIncludeStarred(Model model, @Context boolean shouldIncludeStarInformation) {
        return shouldIncludeStarInformation;
    }
}
