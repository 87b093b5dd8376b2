/*
 * Records a reference from the current shape to another model, keyed by the "key" field of the
 * property value. An expression key only yields read variables. A literal key becomes a reference
 * variable whose target model type comes from the extractor configuration. That reference may also
 * carry variables named by entries found along a configured path in the shape's properties.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.palette.model.property.VariableExtractor;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class ReferencePaletteVariableExtractor implements PaletteVariableExtractor {
    
    @Override
    public String getType() {
        return "reference";
    }
    
    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        VariableExtractor variableExtractor = context.getCurrentProperty().getVariableExtractor();
        String scopeKey = ExtractorUtils.getCurrentPropertyNode(context).path("key").asText(null);
        if (StringUtils.isNotEmpty(scopeKey)) {
            // For an expression key no reference variable is created; only the expression's
            // variables are recorded as read.
            if (ExtractorUtils.isExpression(scopeKey)) {
                ExtractorUtils.processReadVariablesFromExpression(scopeKey, context);
            } else {
                JsonNode configuration = variableExtractor.getConfiguration();
                // The configuration may be an object holding "scopeType", or a plain value that is
                // the scope type itself; with no configuration the type is null.
                String scopeType = configuration == null ? null : configuration.isObject() ? configuration.path("scopeType").asText(null) : configuration.asText(null);
                ModelVariableInfo.ReferenceVariable referenceVariable = new ModelVariableInfo.ReferenceVariable(scopeKey, asModelType(scopeType));

                addReferenceTargetVariables(referenceVariable, configuration, context);

                context.addReferenceVariable(referenceVariable);
            }
        }
    }

    protected void addReferenceTargetVariables(ModelVariableInfo.ReferenceVariable referenceVariable, JsonNode configuration, PaletteVariableExtractorContext context) {
        if (configuration != null && configuration.isObject()) {
            String targetPath = configuration.path("targetVariablesPath").asText(null);
            if (StringUtils.isEmpty(targetPath)) {
                return;
            }

            // The path is split on literal dots, so "mappings.target" walks to properties.mappings
            // and then takes "target" from each array element; a path made only of dots, such as
            // ".", splits into no elements and is ignored.
            String[] targetPathElements = targetPath.split("\\.");
            if (targetPathElements.length > 0) {
                JsonNode targetVariablesNode = context.getCurrentProperties();
                // Every segment except the last is navigated; with a one-segment path, the node
                // tested below is the properties node itself.
                for (int i = 0; i < targetPathElements.length - 1; i++) {
                    targetVariablesNode = targetVariablesNode.path(targetPathElements[i]);
                    if (targetVariablesNode.isMissingNode()) {
                        break;
                    }
                }

                if (targetVariablesNode.isArray()) {
                    String targetName = targetPathElements[targetPathElements.length - 1];
                    Iterator<JsonNode> arrayItr = targetVariablesNode.iterator();
                    while (arrayItr.hasNext()) {
                        JsonNode node = arrayItr.next();

                        String targetVariableName = node.path(targetName).asText(null);
                        // Empty and expression-valued names are not added.
                        if (StringUtils.isNotEmpty(targetVariableName) && !ExtractorUtils.isExpression(targetVariableName)) {
                            ModelVariableInfo.Variable targetVariable = new ModelVariableInfo.Variable(targetVariableName, ExtractorUtils.asElementInfo(context.getCurrentShape()));
                            referenceVariable.addVariable(targetVariable);
                        }
                    }
                }
            }
        }
    }

    protected ModelType asModelType(String scopeType) {
        if (scopeType == null) {
            return null;
        }

        // "dmnTable" maps to dmn and "dmnService" to decisionService; any other string must match
        // a ModelType constant name exactly, or Enum.valueOf throws IllegalArgumentException.
        switch (scopeType) {
            case "dmnTable":
                return ModelType.dmn;
            case "dmnService":
                return ModelType.decisionService;
            default:
                return ModelType.valueOf(scopeType);
        }
    }
    
}
