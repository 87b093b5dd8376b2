/*
 * Registers one Thymeleaf dialect whose processors inline CSS and JS into the rendered page.
 * getProcessors builds two instances of the same processor, one per resource type, and both share
 * the prefix Thymeleaf passes in, so their attribute names match what templates write.
 */
package com.jalvibex.design.frontend.thymeleaf;

import java.util.LinkedHashSet;
import java.util.Set;

import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.processor.IProcessor;

public class FlowableDialect extends AbstractProcessorDialect {

    private static final String DIALECT_NAME = "Flowable Dialect";
    private static final String DIALECT_PREFIX = "flowable";

    public FlowableDialect() {
        super(DIALECT_NAME, DIALECT_PREFIX, 1000);
    }

    @Override
    public Set<IProcessor> getProcessors(final String dialectPrefix) {
        // A LinkedHashSet keeps the order in which the JS and CSS processors were added.
        final Set<IProcessor> processors = new LinkedHashSet<>();
        processors.add(new FlowableInlineResourceModelProcessor(dialectPrefix, FlowableInlineResourceModelProcessor.ResourceType.JS));
        processors.add(new FlowableInlineResourceModelProcessor(dialectPrefix, FlowableInlineResourceModelProcessor.ResourceType.CSS));
        return processors;
    }


}
