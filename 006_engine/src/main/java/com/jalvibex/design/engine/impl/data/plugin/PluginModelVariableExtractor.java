/*
 * Gives plugin models to the scoped variable mechanism: only models matching the plugin type are
 * accepted, and each yields a variable entry built from its key, type and name.
 */
package com.jalvibex.design.engine.impl.data.plugin;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.data.ScopedVariableExtractor;

public class PluginModelVariableExtractor implements ScopedVariableExtractor {
    
    @Override
    public boolean canExtractVariables(Model model) {
        return ModelType.plugin.matches(model);
    }

    @Override
    public ModelVariableInfo extractVariables(Model model) {
        return new ModelVariableInfo(model.getKey(), model.getModelType(), model.getName());
    }
}
