/*
 * Exposes a Spring `Resource` as model data for an import, with a file name and an input stream.
 * The file name comes from an explicit name when one is given, otherwise from the resource, and
 * the rule used depends on the resource's type. Each call to `getInputStream` asks the resource
 * for a new stream.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.jalvibex.design.engine.api.runtime.ModelImporter;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ContextResource;
import org.springframework.core.io.Resource;

public class ResourceModelData implements ModelImporter.ModelData {

    protected final Resource resource;
    protected final String resourceName;

    public ResourceModelData(Resource resource) {
        this(resource, null);
    }

    public ResourceModelData(Resource resource, String resourceName) {
        this.resource = resource;
        this.resourceName = resourceName;
    }

    @Override
    public String getFilename() {
        // A non-empty explicit name always takes precedence over anything derived from the
        // resource.
        if (StringUtils.isNotEmpty(this.resourceName)) {
            return this.resourceName;
        }
        String resourceName;
        if (resource instanceof ContextResource) {
            // Context resources report their path within the context rather than just a file name.
            resourceName = ((ContextResource) resource).getPathWithinContext();
        } else if (resource instanceof ByteArrayResource) {
            // Byte-array resources have no file name, so their description is used instead.
            resourceName = resource.getDescription();
        } else {
            resourceName = resource.getFilename();
            // Other resources use their file name, and fall back to the description when the file
            // name is null or blank.
            if (StringUtils.isBlank(resourceName)) {
                resourceName = resource.getDescription();
            }
        }
        return resourceName;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return resource.getInputStream();
    }
}
