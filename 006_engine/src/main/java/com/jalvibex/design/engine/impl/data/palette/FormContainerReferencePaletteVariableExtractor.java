package com.jalvibex.design.engine.impl.data.palette;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * A container bound to a variable whose structure is another form: the binding in the current
 * property gives the variable, and the "key" of the property named by the extractor configuration
 * gives the referenced form.
 */
public class FormContainerReferencePaletteVariableExtractor implements PaletteVariableExtractor {

    @Override
    public String getType() {
        return "formContainerReference";
    }

    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        String[] variablePath = FrontendExpressionPaletteVariableExtractor.getVariablePath(ExtractorUtils.getCurrentPropertyNode(context).asText(null));
        String referenceProperty = context.getCurrentProperty().getVariableExtractor().getConfigurationAsString();
        String formKey = referenceProperty != null ? ExtractorUtils.getPropertyNode(referenceProperty, context.getCurrentProperties()).path("key").asText(null) : null;
        if (variablePath != null && StringUtils.isNotEmpty(formKey)) {
            ModelVariableInfo.Variable variable = ExtractorUtils.processPropertiesAndReturnLastVariable(variablePath, context);
            variable.setScopeKey(formKey);
            variable.setScopeType(ModelType.form.name());
        }
    }
}
