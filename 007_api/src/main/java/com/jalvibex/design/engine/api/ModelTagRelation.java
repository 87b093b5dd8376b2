/*
 * Link between one model and one tag, carrying the tag's name alongside its id.
 */
package com.jalvibex.design.engine.api;

public interface ModelTagRelation {

    String getId();

    String getModelTagId();

    String getModelTagName();

    String getModelId();

}
