package com.jalvibex.design.engine.api.expression;

import com.jalvibex.design.engine.api.runtime.Model;

import java.util.List;

/**
 * Provides all the types that are available in variables based on the model.
 *
 */
public interface TypeDefinitionProvider {

    /**
     * Types are resolved per model, so the list may differ between models.
     */
    List<TypeInfo> getTypeInfos(Model model);

}
