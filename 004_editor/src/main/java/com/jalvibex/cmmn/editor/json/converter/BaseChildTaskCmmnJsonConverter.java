/*
 * Shared helpers for child-task converters that map CMMN IOParameter lists to and from the
 * editor's table shape {totalCount, items:[{source, sourceExpression, target}]}.
 * createIOParameterJsonValue writes one row per parameter. readIOParameter parses rows and appends
 * them to a list the caller supplies.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.converter.expression.ExpressionUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.IOParameter;

/**
 * Used to create and read the IOParameter JSON Object
 *
 */
public abstract class BaseChildTaskCmmnJsonConverter extends BaseCmmnJsonConverter {

    /**
     * sourceExpression wins over source and the other key is set to "". For example,
     * sourceExpression "${a}" with source "x" gives sourceExpression "${a}" and source "". With
     * neither set, both are "".
     */
    protected ObjectNode createIOParameterJsonValue(List<IOParameter> ioParameters){
        ArrayNode parametersArray = objectMapper.createArrayNode();
        for (IOParameter ioParameter : ioParameters) {
            ObjectNode paramNode = objectMapper.createObjectNode();
            if (StringUtils.isNotEmpty(ioParameter.getSourceExpression())) {
                paramNode.put("sourceExpression", ioParameter.getSourceExpression());
                paramNode.put("source", "");
            } else if (StringUtils.isNotEmpty(ioParameter.getSource())) {
                paramNode.put("sourceExpression", "");
                paramNode.put("source", ioParameter.getSource());
            } else {
                paramNode.put("sourceExpression", "");
                paramNode.put("source", "");
            }
            // A target expression is written under the plain target key, so readIOParameter later
            // sets it as a plain target.
            if (StringUtils.isNotEmpty(ioParameter.getTargetExpression())) {
                paramNode.put("target", ioParameter.getTargetExpression());
            } else {
                // A null target is written as a JSON null.
                paramNode.put("target", ioParameter.getTarget());
            }
            parametersArray.add(paramNode);
        }

        ObjectNode parameters = objectMapper.createObjectNode();
        // totalCount always equals the number of rows in items.
        parameters.put("totalCount", parametersArray.size());
        parameters.set("items", parametersArray);
        
        return parameters;
    }
    
    /**
     * Iterates the node's elements in order and appends to ioParameters, which must be mutable.
     */
    protected void readIOParameter(JsonNode outParametersNode,List<IOParameter> ioParameters){
        for (JsonNode in : outParametersNode) {
            IOParameter ioParameter = new IOParameter();
            // path plus asText(null) turns a missing key into null instead of failing.
            String sourceExpression = in.path("sourceExpression").asText(null);
            String source = in.path("source").asText(null);
            // An explicit sourceExpression comes first. Next, a source that ExpressionUtil
            // recognises as a backend expression is stored as an expression. Otherwise a non-empty
            // source is kept as a plain source; if both are empty, neither is set.
            if (StringUtils.isNotEmpty(sourceExpression)) {
                ioParameter.setSourceExpression(sourceExpression);
            } else if (ExpressionUtil.isBackendExpressionValue(source)) {
                ioParameter.setSourceExpression(source);
            } else if (StringUtils.isNotEmpty(source)) {
                ioParameter.setSource(source);
            }
            // Every row needs a target key: get returns null when it is absent, and asText on that
            // would throw.
            ioParameter.setTarget(in.get("target").asText());
            ioParameters.add(ioParameter);
        }
    }
}
