/*
 * Supplies bean definitions that the base class reads from JSON resources once, in the
 * constructor, and returns that same list for every model.
 */
package com.jalvibex.design.engine.impl.expression;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.expression.BeanDefinitionProvider;
import com.jalvibex.design.engine.api.expression.BeanInfo;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.Collection;
import java.util.List;

import org.springframework.core.io.Resource;

public class ResourceBasedBeanDefinitionProvider extends ResourceBasedDefinitionProvider<BeanInfo> implements BeanDefinitionProvider {
    
    /**
     * The anonymous subclass keeps the full generic type at runtime, so Jackson binds each JSON
     * array entry to a BeanInfo.
     */
    protected static final TypeReference<List<BeanInfo>> BEAN_INFO_LIST_TYPE = new TypeReference<List<BeanInfo>>() {};
    
    public ResourceBasedBeanDefinitionProvider(Collection<Resource> resources, ObjectMapper objectMapper) {
        super(resources, objectMapper, BEAN_INFO_LIST_TYPE);
    }

    @Override
    public List<BeanInfo> getBeanInfos(Model model) {
        // The model argument is not consulted, and callers get the base-class list itself rather
        // than a copy.
        return definitions;
    }
}
