/*
 * Changes the existing component whose id was given to createCustomComponentUpdateBuilder, and
 * update returns the result. The key, project and super id cannot be set here.
 */
package com.jalvibex.design.engine.api.customcomponent;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public interface CustomComponentUpdateBuilder {

    CustomComponentUpdateBuilder name(String name);

    CustomComponentUpdateBuilder state(String state);

    CustomComponentUpdateBuilder xmlTag(String xmlTag);

    CustomComponentUpdateBuilder version(String version);

    CustomComponentUpdateBuilder icon(String icon);

    CustomComponentUpdateBuilder description(String description);

    CustomComponentUpdateBuilder addMetaDataInfo(String metaDataKey, String metaDataValue);

    CustomComponentUpdateBuilder addMetaDataInfo(String metaDataKey, List<String> metaDataValue);

    /**
     * Unlike the create builder, this one also accepts a Jackson JsonNode as a metadata value.
     */
    CustomComponentUpdateBuilder addMetaDataInfo(String metaDataKey, JsonNode metaDataValue);

    CustomComponent update();

}
