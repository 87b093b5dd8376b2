/*
 * Hook that lets code add properties to a ServiceTask's JSON properties node during export, with
 * the conversion context available.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.service.JsonConversionContext;

import org.flowable.bpmn.model.ServiceTask;

public interface CustomServiceTaskJsonEnhancer {

    void enhanceJson(ObjectNode propertiesNode, ServiceTask serviceTask, JsonConversionContext context);
}
