/*
 * Contract for contexts used in JSON conversion. It adds model-info lookup by model key and type,
 * plus primary and secondary language codes.
 */
package com.jalvibex.json.common.service;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.editor.language.json.model.ModelInfo;

import java.util.Collection;

public interface JsonConversionContext extends CommonConversionContext {

    boolean hasModelInfoForKey(String modelKey, final ModelType modelType);

    ModelInfo getModelInfoByKey(String modelKey, final ModelType modelType);

    String getPrimaryLanguageCode();

    Collection<String> getSecondaryLanguageCodes();
}
