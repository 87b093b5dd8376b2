/*
 * Supplies type definitions read once from JSON resources by the base class, and returns that list
 * whatever model is asked about.
 */
package com.jalvibex.design.engine.impl.expression;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.expression.TypeDefinitionProvider;
import com.jalvibex.design.engine.api.expression.TypeInfo;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.Collection;
import java.util.List;

import org.springframework.core.io.Resource;

public class ResourceBasedTypeDefinitionProvider extends ResourceBasedDefinitionProvider<TypeInfo> implements TypeDefinitionProvider {
    
    /**
     * This generic type token lets Jackson bind the JSON array entries to TypeInfo objects.
     */
    protected static final TypeReference<List<TypeInfo>> TYPE_INFO_LIST_TYPE = new TypeReference<List<TypeInfo>>() {};
    
    public ResourceBasedTypeDefinitionProvider(Collection<Resource> resources, ObjectMapper objectMapper) {
        super(resources, objectMapper, TYPE_INFO_LIST_TYPE);
    }

    @Override
    public List<TypeInfo> getTypeInfos(Model model) {
        // The model is ignored, and the returned list is the base-class field, not a copy.
        return definitions;
    }
}
