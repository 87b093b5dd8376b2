/*
 * Spring implementation of ModelHistoryMapper that copies ModelHistory fields into response
 * objects field by field. The single and detail methods copy the same fields, turn the tags JSON
 * into tags through ModelHistoryTagMapper.toTags, and convert the created and last-updated values
 * to Instants only when they are present. The detail method then hands both the record and the
 * response to mapModelContent. The list method delegates to the single map for each element.
 */
package com.jalvibex.design.rest.service.api.model.history;

import com.jalvibex.design.engine.api.history.ModelHistory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModelHistoryMapperImpl implements ModelHistoryMapper {

    /**
     * Injected into the field after construction. Every mapping method uses it: for tags
     * everywhere, and for content in mapWithContent.
     */
    @Autowired
    private ModelHistoryTagMapper modelHistoryTagMapper;

    @Override
    public ModelHistoryResponse map(ModelHistory model) {
        // A null record gives a null response rather than an empty one, so callers must handle
        // null.
        if ( model == null ) {
            return null;
        }

        ModelHistoryResponse modelHistoryResponse = new ModelHistoryResponse();

        modelHistoryResponse.setTags( modelHistoryTagMapper.toTags(model.getTagsJson()) );
        modelHistoryResponse.setId( model.getId() );
        modelHistoryResponse.setKey( model.getKey() );
        modelHistoryResponse.setModelType( model.getModelType() );
        modelHistoryResponse.setModelSubType( model.getModelSubType() );
        modelHistoryResponse.setWorkspaceId( model.getWorkspaceId() );
        modelHistoryResponse.setWorkspaceKey( model.getWorkspaceKey() );
        modelHistoryResponse.setName( model.getName() );
        modelHistoryResponse.setDescription( model.getDescription() );
        modelHistoryResponse.setVersion( model.getVersion() );
        modelHistoryResponse.setPaletteDefinitionCategory( model.getPaletteDefinitionCategory() );
        modelHistoryResponse.setPaletteDefinitionKey( model.getPaletteDefinitionKey() );
        modelHistoryResponse.setCreatedBy( model.getCreatedBy() );
        // Timestamps are converted only when present. A null created value leaves the response's
        // created field null instead of failing on toInstant.
        if ( model.getCreated() != null ) {
            modelHistoryResponse.setCreated( model.getCreated().toInstant() );
        }
        modelHistoryResponse.setLastUpdatedBy( model.getLastUpdatedBy() );
        if ( model.getLastUpdated() != null ) {
            modelHistoryResponse.setLastUpdated( model.getLastUpdated().toInstant() );
        }
        modelHistoryResponse.setModelId( model.getModelId() );

        return modelHistoryResponse;
    }

    @Override
    public List<ModelHistoryResponse> map(List<ModelHistory> models) {
        // A null list gives null, and an empty list gives an empty list. A null element becomes a
        // null entry because map returns null for it. Order and size match the input, so three
        // records give three responses in the same order.
        if ( models == null ) {
            return null;
        }

        List<ModelHistoryResponse> list = new ArrayList<ModelHistoryResponse>( models.size() );
        for ( ModelHistory modelHistory : models ) {
            list.add( map( modelHistory ) );
        }

        return list;
    }

    @Override
    public ModelHistoryDetailsResponse mapWithContent(ModelHistory modelHistory) {
        if ( modelHistory == null ) {
            return null;
        }

        ModelHistoryDetailsResponse modelHistoryDetailsResponse = new ModelHistoryDetailsResponse();

        // The same toTags conversion as in map, so a version shows the same tags in list and
        // detail responses.
        modelHistoryDetailsResponse.setTags( modelHistoryTagMapper.toTags( modelHistory.getTagsJson() ) );
        modelHistoryDetailsResponse.setId( modelHistory.getId() );
        modelHistoryDetailsResponse.setKey( modelHistory.getKey() );
        modelHistoryDetailsResponse.setModelType( modelHistory.getModelType() );
        modelHistoryDetailsResponse.setModelSubType( modelHistory.getModelSubType() );
        modelHistoryDetailsResponse.setWorkspaceId( modelHistory.getWorkspaceId() );
        modelHistoryDetailsResponse.setWorkspaceKey( modelHistory.getWorkspaceKey() );
        modelHistoryDetailsResponse.setName( modelHistory.getName() );
        modelHistoryDetailsResponse.setDescription( modelHistory.getDescription() );
        modelHistoryDetailsResponse.setVersion( modelHistory.getVersion() );
        modelHistoryDetailsResponse.setPaletteDefinitionCategory( modelHistory.getPaletteDefinitionCategory() );
        modelHistoryDetailsResponse.setPaletteDefinitionKey( modelHistory.getPaletteDefinitionKey() );
        modelHistoryDetailsResponse.setCreatedBy( modelHistory.getCreatedBy() );
        // Same null guard as in map: a missing timestamp stays null instead of failing on
        // toInstant.
        if ( modelHistory.getCreated() != null ) {
            modelHistoryDetailsResponse.setCreated( modelHistory.getCreated().toInstant() );
        }
        modelHistoryDetailsResponse.setLastUpdatedBy( modelHistory.getLastUpdatedBy() );
        if ( modelHistory.getLastUpdated() != null ) {
            modelHistoryDetailsResponse.setLastUpdated( modelHistory.getLastUpdated().toInstant() );
        }
        modelHistoryDetailsResponse.setModelId( modelHistory.getModelId() );

        // This runs last, after every plain field is set. It is the only place content is filled,
        // since the declared mapping ignores the content field.
        modelHistoryTagMapper.mapModelContent( modelHistory, modelHistoryDetailsResponse );

        return modelHistoryDetailsResponse;
    }
}
