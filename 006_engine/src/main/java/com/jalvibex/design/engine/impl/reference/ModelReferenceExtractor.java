/*
 * Contract for extractors that record a model's references; its Context adds getMappedReference,
 * which gives the key to use instead.
 */
package com.jalvibex.design.engine.impl.reference;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

public interface ModelReferenceExtractor {

    void extractReferences(Model model, Context context);

    interface Context extends ModelReferences {
        String getMappedReference(ModelType modelType, String key);
    }

}
