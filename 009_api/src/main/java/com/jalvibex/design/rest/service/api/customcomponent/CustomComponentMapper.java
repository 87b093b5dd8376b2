/*
 * Converts custom component entities into REST response objects. The list form maps each element
 * in order through the single form. The single form copies the entity fields directly and then
 * overlays superId, groups and properties from the component's JSON metadata string. If the
 * metadata cannot be parsed, a warning is logged and the directly copied fields are kept.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.customcomponent.CustomComponent;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomComponentMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomComponentMapper.class);

    protected ObjectMapper objectMapper;

    public CustomComponentMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * An empty input yields an empty list; order is preserved one to one.
     */
    public List<CustomComponentResponse> map(List<CustomComponent> componentList, String projectKey) {
        List<CustomComponentResponse> responseList = new ArrayList<>();
        for (CustomComponent component : componentList) {
            responseList.add(map(component, projectKey));
        }
        return responseList;
    }

    public CustomComponentResponse map(CustomComponent model, String projectKey) {
        CustomComponentResponse response = new CustomComponentResponse();
        response.setId(model.getId());
        response.setKey(model.getKey());
        response.setProjectKey(projectKey);
        response.setName(model.getName());
        response.setState(model.getState());
        response.setXmlTag(model.getXmlTag());
        response.setDescription(model.getDescription());
        response.setVersion(model.getVersion());
        response.setIcon(model.getIcon());
        response.setSuperId(model.getSuperId());

        // The creation date must be set, because a null date throws a NullPointerException here
        // before any metadata is read.
        response.setCreatedAt(model.getCreateDate().toInstant());

        if (model.getMetaData() != null) {
            try {
                JsonNode metaDataNode = objectMapper.readTree(model.getMetaData());
                if (metaDataNode != null) {
                    // A superId in the metadata overrides the value copied above; asText(null)
                    // turns a JSON null into null, so {"superId": null} clears it.
                    if (metaDataNode.has("superId")) {
                        response.setSuperId(metaDataNode.get("superId").asText(null));
                    }

                    if (metaDataNode.has("groups")) {
                        JsonNode groupsNode = metaDataNode.get("groups");
                        if (groupsNode != null && !groupsNode.isNull()) {
                            List<String> groups = new ArrayList<>();
                            // Iterating a JsonNode yields array elements, an object's field
                            // values, or nothing for a scalar; for example, ["a", null, 3] becomes
                            // ["a", "3"].
                            for (JsonNode itemNode : groupsNode) {
                                if (!itemNode.isNull()) {
                                    groups.add(itemNode.asText());
                                }
                            }
                            response.setGroups(groups);
                        }
                    }

                    if (metaDataNode.has("properties")) {
                        // Passed through as a raw JsonNode, so any structure stored under
                        // "properties" reaches the client unchanged.
                        response.setProperties(metaDataNode.get("properties"));
                    }
                }

            } catch (Exception e) {
                // Only the raw metadata string is logged, not the exception; the response is still
                // returned with the fields set before the failure.
                LOGGER.warn("Error reading component meta data " + model.getMetaData());
            }
        }

        return response;
    }
}
