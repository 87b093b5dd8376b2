/*
 * Passed to converter methods as the processor argument for walking nested content.
 * processPlanItems writes the plan items of a PlanFragment as shapes into a JSON array, and
 * processJsonElements turns a JSON shape array into model elements under a parent.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.Map;

import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.PlanFragment;

public interface ActivityProcessor {

    void processPlanItems(PlanFragment parentStage, CmmnModel cmmnModel, ArrayNode shapesArrayNode, JsonConversionContext conversionContext, double subShapeX, double subShapeY);

    void processJsonElements(JsonNode shapesArrayNode, JsonNode modelNode, BaseElement parentStage, Map<String, JsonNode> sourceAndTargetMap, ModelConversionContext conversionContext, CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper);

}
