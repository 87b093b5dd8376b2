/*
 * Declares how tag requests and engine objects convert: filter fields from a list request go onto
 * an engine tag query, and engine tags, single or as a list, become response objects.
 */
package com.jalvibex.design.rest.service.api.model.tags;

import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelTagQuery;

import java.util.List;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValuePropertyMappingStrategy;

@Mapper(componentModel = "spring")
public interface ModelTagMapper {

    /**
     * tenantId is never copied from the request, and a null request or null property leaves the
     * target query unchanged.
     */
    @Mapping(target = "tenantId", ignore = true)
    @BeanMapping(nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE)
    void populateQuery(@MappingTarget ModelTagQuery modelQuery, ModelTagQueryRequest modelQueryRequest);

    ModelTagResponse map(ModelTag tag);

    List<ModelTagResponse> map(List<ModelTag> tags);

}
