/*
 * Declares two entry points that collect a model's references; the second also passes each found
 * key through a caller-supplied mapper.
 */
package com.jalvibex.design.engine.impl.reference;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.function.BiFunction;

public interface ModelReferenceExtractorService {

    ModelReferences extractReferences(Model model);
    
    ModelReferences extractAndUpdateReferences(Model model, BiFunction<ModelType, String, String> referenceMapper);
}
