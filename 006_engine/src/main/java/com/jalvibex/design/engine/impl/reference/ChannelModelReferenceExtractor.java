/*
 * Records the event a channel model points to, taken from the fixedValue field of its
 * channelEventKeyDetection node and remapped in place when the context maps it.
 */
package com.jalvibex.design.engine.impl.reference;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

public class ChannelModelReferenceExtractor extends BaseModelReferenceExtractor implements ModelReferenceExtractor {

    @Override
    public void extractReferences(Model model, Context context) {
        extractAndAddModelReference(model.getModelJsonNode().path("channelEventKeyDetection"), ModelType.event, "fixedValue", context);
    }
}
