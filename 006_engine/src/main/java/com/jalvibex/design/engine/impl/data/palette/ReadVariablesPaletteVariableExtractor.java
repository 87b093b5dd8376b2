/*
 * Records the variables that a property value reads. Expression strings are parsed for their
 * variables. A plain string is taken as one variable name only when the extractor is configured as
 * "simpleOrExpression". Object values are treated as condition builder definitions, and any other
 * kind of value is ignored. A fixed order of property settings decides which properties are
 * examined.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.property.VariableExtractor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class ReadVariablesPaletteVariableExtractor implements PaletteVariableExtractor {
    
    protected static final String TYPE = "readVariables";
    /**
     * Property types whose values count as expressions even without an explicit extractor.
     */
    protected static final Collection<String> EXPRESSION_PROPERTY_TYPES = new HashSet<>(Arrays.asList(
            "SimpleTextExpression",
            "TextExpressionEditor",
            "ComplexDate"
    ));
    
    @Override
    public String getType() {
        return TYPE;
    }
    
    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        Property property = context.getCurrentProperty();
        if (shouldProcessProperty(property)) {
            JsonNode currentProperty = ExtractorUtils.getCurrentRuntimeOrDefaultPropertyNode(context);
            if (currentProperty.isTextual()) {
                String value = currentProperty.asText(null);
                // Blank strings, including whitespace only, are skipped.
                if (StringUtils.isNotBlank(value)) {
                    VariableExtractor variableExtractor = property.getVariableExtractor();
                    if (ExtractorUtils.isExpression(value)) {
                        ExtractorUtils.processReadVariablesFromExpression(value, context);

                    } else if (variableExtractor != null && "simpleOrExpression".equals(variableExtractor.getConfigurationAsString())) {
                        ExtractorUtils.processReadVariables(Collections.singleton(value), context);
                    }
                }
            } else if (currentProperty.isObject()) {
                // The condition is stored as an object
                ExtractorUtils.processReadVariablesFromConditionBuilder(currentProperty, context);
            }
        }
    }
    
    protected boolean shouldProcessProperty(Property property) {
        // Order matters: an explicit extractor wins even for a hidden property, while a hidden
        // property without one is rejected before the type, runtime or condition builder checks.
        // For example, visible=false with type "SimpleTextExpression" returns false, but adding an
        // extractor makes it return true.
        if (property.getVariableExtractor() != null) {
            return true;
        }
        if (property.getVisible() != null && !property.getVisible()) {
            return false;
        }
        
        if (EXPRESSION_PROPERTY_TYPES.contains(property.getType())) {
            return true;
        }

        if (property.getRuntime() != null && property.getRuntime()) {
            return true;
        }
        
        if (Boolean.TRUE.equals(property.getEnableConditionBuilder())) {
            return true;
        }
        
        return false;
    }

}
