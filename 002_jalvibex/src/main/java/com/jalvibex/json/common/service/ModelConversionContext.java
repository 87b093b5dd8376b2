/*
 * Contract for contexts that convert models. It covers a store of objects looked up by class,
 * language codes, a child context per collapsed element, loading another model's JSON by key and
 * type, metadata about the model, and id mapping. ModelMetadata gives the name, description,
 * creation date and last-update date.
 */
package com.jalvibex.json.common.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;

import java.util.Collection;
import java.util.Date;

public interface ModelConversionContext extends CommonConversionContext {
    void putInStore(Object object);

    <T> T getFromStore(Class<T> objectClass);

    String getPrimaryLanguageCode();

    Collection<String> getSecondaryLanguageCodes();

    CollapsedElementModelConversionContext getCacheForCollapsedElement(String modelKey, final ModelType modelType);

    JsonNode getModelJsonByKey(String modelKey, final ModelType modelType);

    ModelMetadata getModelMetadata();

    String mapId(String id);

    interface ModelMetadata {

        String getName();

        String getDescription();

        Date getCreated();

        Date getLastUpdated();
    }
}
