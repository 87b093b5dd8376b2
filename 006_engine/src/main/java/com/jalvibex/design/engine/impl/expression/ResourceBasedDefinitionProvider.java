/*
 * Loads definitions of one element type from a collection of resources while the object is being
 * built. Each existing resource is parsed as a JSON list and appended in iteration order, and a
 * missing resource only logs a warning. Subclasses fix the element type and expose the accumulated
 * list.
 */
package com.jalvibex.design.engine.impl.expression;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public abstract class ResourceBasedDefinitionProvider<T> {
    
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * This list is filled only in the constructor, in resource order, and entries repeated across
     * resources are kept.
     */
    protected final List<T> definitions = new ArrayList<>();

    public ResourceBasedDefinitionProvider(Collection<Resource> resources, ObjectMapper objectMapper, TypeReference<List<T>> typeReference) {
        for (Resource resource : resources) {
            if (resource.exists()) {
                try (InputStream inputStream = resource.getInputStream()) {
                    // A read or parse failure aborts construction with an unchecked exception that
                    // names the resource, so entries from earlier resources go with the unfinished
                    // object.
                    List<T> result = objectMapper.readValue(inputStream, typeReference);
                    definitions.addAll(result);
                } catch (IOException e) {
                    throw new UncheckedIOException("Failed to read resource " + resource, e);
                }
            } else {
                // A missing resource is skipped instead of failing, so an absent file simply
                // yields fewer definitions.
                logger.warn("Cannot get function delegate infos from {}", resource);
            }
        }
    }
}
