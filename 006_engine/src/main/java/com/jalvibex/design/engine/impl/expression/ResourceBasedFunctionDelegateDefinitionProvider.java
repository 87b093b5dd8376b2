/*
 * Supplies function delegate definitions that the base class parses from JSON resources at
 * construction, and hands the same list to every model. The class only fixes the element type that
 * Jackson binds to.
 */
package com.jalvibex.design.engine.impl.expression;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.expression.FunctionDelegateDefinitionProvider;
import com.jalvibex.design.engine.api.expression.FunctionDelegateInfo;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.Collection;
import java.util.List;

import org.springframework.core.io.Resource;

public class ResourceBasedFunctionDelegateDefinitionProvider extends ResourceBasedDefinitionProvider<FunctionDelegateInfo> 
        implements FunctionDelegateDefinitionProvider {
    
    /**
     * This type token keeps List<FunctionDelegateInfo> visible at runtime, so each JSON array
     * entry is bound to a FunctionDelegateInfo.
     */
    protected static final TypeReference<List<FunctionDelegateInfo>> FUNCTION_DELEGATE_INFO_LIST_TYPE = new TypeReference<List<FunctionDelegateInfo>>() {};
    
    public ResourceBasedFunctionDelegateDefinitionProvider(Collection<Resource> resources, ObjectMapper objectMapper) {
        super(resources, objectMapper, FUNCTION_DELEGATE_INFO_LIST_TYPE);
    }

    @Override
    public List<FunctionDelegateInfo> getFunctionDelegateInfos(Model model) {
        // The model is not consulted, so every call returns the same base-class list.
        return definitions;
    }
}
