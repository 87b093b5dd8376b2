/*
 * Declares MapStruct conversions from engine Model objects to REST response beans, registered for
 * Spring injection. The single and list forms take a context flag that is passed into nested calls
 * and, through the condition method, decides whether starred is copied. The content variant reuses
 * the plain mapping's configuration and adds the model JSON. The basic variant also drops tags.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.List;

import org.mapstruct.Condition;
import org.mapstruct.Context;
import org.mapstruct.InheritConfiguration;
import org.mapstruct.IterableMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Named;

@Mapper(componentModel = "spring")
public interface ModelMapper {
    
    @Named("default")
    default ModelResponse map(Model model) {
       // Passes false for the flag, so map(model) yields the same result as map(model, false),
       // with starred left unset.
       return map(model, false);
    }
    
    /**
     * child and modelState are never filled by this mapping and stay at the response defaults.
     */
    @Mapping(target="starred", conditionQualifiedByName = "shouldIncludeStarred")
    @Mapping(target="child", ignore = true)
    @Mapping(target="modelState", ignore = true)
    ModelResponse map(Model model, @Context boolean shouldIncludeStarInformation);
    
    List<ModelResponse> map(List<Model> models, @Context boolean shouldIncludeStarInformation);
    
    @Named("withContentDefault")
    default ModelDetailsResponse mapWithContent(Model model) {
        return mapWithContent(model, false);
    }
    
    /**
     * Inherits the starred condition and the ignored targets from map, then additionally fills
     * content from the model's modelJsonNode property.
     */
    @InheritConfiguration(name = "map")
    @Named("withContent")
    @Mapping(target="content", source="modelJsonNode")
    ModelDetailsResponse mapWithContent(Model model, @Context boolean shouldIncludeStarInformation);
    
    /**
     * The qualifier sends each element through the two-argument withContent method, so the star
     * flag reaches every element.
     */
    @IterableMapping(qualifiedByName = "withContent")
    List<ModelDetailsResponse> mapWithContent(List<Model> models, @Context boolean shouldIncludeStarInformation);
    
    @Mapping(target="tags", ignore = true)
    @Mapping(target="starred", ignore = true)
    @Mapping(target="child", ignore = true)
    @Mapping(target="modelState", ignore = true)
    @Named("basic")
    ModelResponse mapBasic(Model model);
    
    /**
     * Turns each tag into its name during tag collection mapping; a null tag becomes a null entry
     * rather than being skipped.
     */
    default String fromModelTag(ModelTag modelTag) {
        return modelTag != null ? modelTag.getName() : null;
    }
    
    /**
     * As a condition, this is checked before starred is set. The model argument is not used, so
     * the result depends only on the context flag.
     */
    @Condition
    @Named("shouldIncludeStarred")
    default boolean shouldIncludeStarred(Model ignoredModel, @Context boolean shouldIncludeStarInformation) {
        return shouldIncludeStarInformation;
    }
}
