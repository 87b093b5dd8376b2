/*
 * Fluent builder for a new CustomComponent: each setter returns the builder for chaining, and
 * create produces the component.
 */
package com.jalvibex.design.engine.api.customcomponent;

import java.util.List;

public interface CustomComponentBuilder {

    CustomComponentBuilder key(String key);

    CustomComponentBuilder projectId(String projectId);

    CustomComponentBuilder name(String name);

    CustomComponentBuilder state(String state);

    CustomComponentBuilder xmlTag(String xmlTag);

    CustomComponentBuilder version(String version);

    CustomComponentBuilder superId(String superId);

    CustomComponentBuilder icon(String icon);

    CustomComponentBuilder description(String description);

    /**
     * A metadata value is one string or a list of strings per key, while CustomComponent returns
     * all metadata as a single string.
     */
    CustomComponentBuilder addMetaDataInfo(String metaDataKey, String metaDataValue);

    CustomComponentBuilder addMetaDataInfo(String metaDataKey, List<String> metaDataValue);

    CustomComponent create();

}
