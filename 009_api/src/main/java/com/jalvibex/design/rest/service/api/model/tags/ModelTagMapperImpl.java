/*
 * Implements the tag mapper as a Spring bean. Query population copies only the search text, and
 * the single and list conversions copy a tag's id, name and tenant into a new response.
 */
package com.jalvibex.design.rest.service.api.model.tags;

import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelTagQuery;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ModelTagMapperImpl implements ModelTagMapper {

    @Override
    public void populateQuery(ModelTagQuery modelQuery, ModelTagQueryRequest modelQueryRequest) {
        if (modelQueryRequest == null) {
            return;
        }

        // A null search text leaves any filter already on the query in place, which matches the
        // ignore-null strategy declared on the interface.
        if (modelQueryRequest.getSearchText() != null) {
            modelQuery.searchText(modelQueryRequest.getSearchText());
        }
    }

    @Override
    public ModelTagResponse map(ModelTag modelTag) {
        if (modelTag == null) {
            return null;
        }

        ModelTagResponse modelTagResponse = new ModelTagResponse();

        modelTagResponse.setId(modelTag.getId());
        modelTagResponse.setName(modelTag.getName());
        modelTagResponse.setTenantId(modelTag.getTenantId());

        return modelTagResponse;
    }

    @Override
    public List<ModelTagResponse> map(List<ModelTag> tags) {
        if (tags == null) {
            return null;
        }

        // Null elements become null entries, so the result keeps the input's size and order. A
        // null list gives null, not an empty list.
        List<ModelTagResponse> list = new ArrayList<>(tags.size());
        for (ModelTag modelTag : tags) {
            list.add(map(modelTag));
        }

        return list;
    }

}
