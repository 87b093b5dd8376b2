package com.jalvibex.autoconfigure.design.servlet;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerMapping;

/**
 * The one handler mapping of a REST servlet: asks the handler mappings of its own context (not of
 * the parent context) in order, and answers with the first handler found.
 */
public class CompositeHandlerMapping implements HandlerMapping {

    protected final ListableBeanFactory beanFactory;
    protected volatile List<HandlerMapping> handlerMappings;

    public CompositeHandlerMapping(ListableBeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public HandlerExecutionChain getHandler(HttpServletRequest request) throws Exception {
        for (HandlerMapping handlerMapping : getHandlerMappings()) {
            HandlerExecutionChain handler = handlerMapping.getHandler(request);
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }

    @Override
    public boolean usesPathPatterns() {
        return getHandlerMappings().stream().anyMatch(HandlerMapping::usesPathPatterns);
    }

    protected List<HandlerMapping> getHandlerMappings() {
        // Looked up on first use, when the context is complete; this mapping leaves itself out.
        if (handlerMappings == null) {
            List<HandlerMapping> mappings = new ArrayList<>(beanFactory.getBeansOfType(HandlerMapping.class).values());
            mappings.remove(this);
            AnnotationAwareOrderComparator.sort(mappings);
            handlerMappings = mappings;
        }
        return handlerMappings;
    }
}
