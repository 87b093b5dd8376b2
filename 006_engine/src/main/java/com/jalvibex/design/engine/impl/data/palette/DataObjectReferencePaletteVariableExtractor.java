/*
 * For "dataObjectReference" properties, registers a "dataObject" variable scoped to a referenced
 * key on the current shape's element. The name comes from the field named by the lowercased
 * property id. The scope key comes from the "key" subfield of the field named in the extractor
 * configuration. Both must be non-empty.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.jalvibex.design.engine.api.data.ModelVariableInfo;

import org.apache.commons.lang3.StringUtils;

public class DataObjectReferencePaletteVariableExtractor implements PaletteVariableExtractor {

    @Override
    public String getType() {
        return "dataObjectReference";
    }

    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        // The field is looked up by the lowercased id; for example an id of "DataName" reads the
        // field "dataname".
        String variableNameProperty = context.getCurrentProperty().getId().toLowerCase();
        String referenceProperty = context.getCurrentProperty().getVariableExtractor().getConfigurationAsString();
        if (context.getCurrentProperties().has(variableNameProperty)) {
            String variableName = context.getCurrentProperties().get(variableNameProperty).asText(null);

            String scopeKey = context.getCurrentProperties().path(referenceProperty).path("key").asText(null);
            // A missing or empty name or scope key registers nothing.
            if (StringUtils.isNotEmpty(variableName) && StringUtils.isNotEmpty(scopeKey)) {
                ModelVariableInfo.Element elementInfo = ExtractorUtils.asElementInfo(context.getCurrentShape());
                ModelVariableInfo.Variable variable = new ModelVariableInfo.Variable(variableName, scopeKey, "dataObject", elementInfo);
                context.addVariable(variable);
            }
        }
    }
}
