/*
 * Entry point for converting form models in both directions, built around one shared ObjectMapper
 * that is handed to both delegate converters. Each public method only forwards its arguments to
 * one delegate and returns that delegate's node unchanged, so the real behaviour lives in
 * FormRuntimeJsonConverter and FormDesignJsonConverter.
 */
package com.jalvibex.form.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.form.editor.json.converter.design.FormDesignJsonConverter;
import com.jalvibex.form.editor.json.converter.runtime.FormRuntimeJsonConverter;
import com.jalvibex.json.common.EditorConstants;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

public class FormJsonConverter implements EditorConstants {

   protected final FormRuntimeJsonConverter runtimeConverter;
   protected final FormDesignJsonConverter designConverter;

   public FormJsonConverter(ObjectMapper objectMapper) {
      this.runtimeConverter = new FormRuntimeJsonConverter(objectMapper);
      this.designConverter = new FormDesignJsonConverter(objectMapper);
   }

   /**
    * Produces the editor (design) JSON by delegating to the runtime converter; fallbackKey,
    * modelType and context are passed through untouched.
    */
   public ObjectNode convertToDesignJson(JsonNode model,
                                         String fallbackKey,
                                         ModelType modelType,
                                         JsonConversionContext context) {
      return runtimeConverter.convertToDesignJson(model,
                                                  fallbackKey,
                                                  modelType,
                                                  context);
   }

   /**
    * Produces the runtime model by delegating to the design converter, which walks the editor
    * shapes and builds a new ObjectNode.
    */
   public ObjectNode convertToRuntimeJson(JsonNode modelNode,
                                          ModelConversionContext context) {
      return designConverter.convertToRuntimeModel(modelNode,
                                                   context);
   }
}
