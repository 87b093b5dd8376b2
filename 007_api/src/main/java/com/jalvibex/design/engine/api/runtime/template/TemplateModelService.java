/*
 * Creating and changing resources goes through the two builders returned here. Fetching and
 * deleting a resource each take the model id together with the resource id.
 */
package com.jalvibex.design.engine.api.runtime.template;

import com.jalvibex.design.engine.api.ModelResource;

/**
 * Manages the resources attached to a template model.
 */
public interface TemplateModelService {

    TemplateResourceCreateBuilder createTemplateResourceCreateBuilder();

    TemplateResourceUpdateBuilder createTemplateResourceUpdateBuilder();

    ModelResource getTemplateModelResource(String modelId, String resourceId);

    void deleteTemplateModelResource(String modelId, String resourceId);

}
