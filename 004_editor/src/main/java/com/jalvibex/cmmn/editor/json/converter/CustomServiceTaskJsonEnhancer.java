/*
 * Hook for adding extra fields to the JSON of a service task, given the element node, the model
 * task and the conversion context.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.service.JsonConversionContext;

import org.flowable.cmmn.model.ServiceTask;

public interface CustomServiceTaskJsonEnhancer {
    void enhanceJson(ObjectNode elementNode, ServiceTask serviceTask, JsonConversionContext context);
}
