package com.jalvibex.design.engine.impl.data;

import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.runtime.Model;

/**
 * A service that can extract {@link ModelVariableInfo} based on the model's data, e.g. BPMN XML
 */
public interface ScopedVariableExtractor {

    /**
     * @param model the model to check if the variables can be extracted for it
     * @return true if the model type is supported by this variable extractor.
     */
    boolean canExtractVariables(Model model);

    /**
     * Extract the {@link ModelVariableInfo} from the passed model.
     * This should <strong>only</strong> be called if
     * {@link #canExtractVariables(Model)} returned {@code true}.
     * 
     * @param model the non-null model
     * @return the non-null extracted variable info
     */
    ModelVariableInfo extractVariables(Model model);

}
