/*
 * Makes FreeMarker templates see Jackson JsonNode values as native template values instead of
 * generic beans. The wrapper checks each class it wraps, sends JsonNode types to
 * JsonNodeModelFactory, and leaves every other class to the default handling.
 */
package com.jalvibex.design.engine.impl.runtime.freemarker;

import com.fasterxml.jackson.databind.JsonNode;

import freemarker.ext.util.ModelFactory;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Version;

public class FlowableObjectWrapper extends DefaultObjectWrapper {
    /**
     * Creates a new object wrapper with the given incompatible improvements level.
     */
    public FlowableObjectWrapper(Version incompatibleImprovements) {
        super(incompatibleImprovements);
    }

    @Override
    protected ModelFactory getModelFactory(Class<?> clazz) {
        if (JsonNode.class.isAssignableFrom(clazz)) {
            return JsonNodeModelFactory.INSTANCE;
        }

        return super.getModelFactory(clazz);
    }
}
