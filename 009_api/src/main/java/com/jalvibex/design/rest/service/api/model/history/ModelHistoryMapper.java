/*
 * Maps ModelHistory records to REST responses, in a light form for lists and a form with content
 * for single versions. Tags come from the record's tags JSON through the named
 * tagsJsonToTagsCollection converter in ModelHistoryTagMapper. Content is not copied by name but
 * left to that mapper's mapModelContent.
 */
package com.jalvibex.design.rest.service.api.model.history;

import com.jalvibex.design.engine.api.history.ModelHistory;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;

@Mapper(componentModel = "spring", uses = ModelHistoryTagMapper.class)
public interface ModelHistoryMapper {
    
    @Mappings({
            @Mapping(target = "tags", source = "tagsJson", qualifiedByName="tagsJsonToTagsCollection")
    })
    ModelHistoryResponse map(ModelHistory modelHistory);
    
    /**
     * Applies the single-record mapping to each element, so list entries get the same tag
     * conversion.
     */
    List<ModelHistoryResponse> map(List<ModelHistory> models);
    
    /**
     * Because it is named, this mapping is used only where it is requested by that name, not
     * picked by type matching.
     */
    @Named("withContent")
    @Mappings({
            @Mapping(target = "tags", source = "tagsJson", qualifiedByName="tagsJsonToTagsCollection"),
            // Advanced mapping is handled by ModelHistoryTagMapper.mapModelContent which will be called by the generated code 
            @Mapping(target = "content", ignore = true)
    })
    ModelHistoryDetailsResponse mapWithContent(ModelHistory modelHistory);
}
