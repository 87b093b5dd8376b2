package com.jalvibex.design.engine.impl.data.palette;

import com.jalvibex.design.engine.api.data.ModelVariableInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles a form value binding: "{{order.total}}" writes the variable "total" nested in "order",
 * typed by the extractor configuration. Any other frontend expression only records what it reads.
 */
public class FrontendExpressionPaletteVariableExtractor implements PaletteVariableExtractor {

    protected static final Pattern BINDING = Pattern.compile("^\\{\\{\\s*([\\w$]+(?:\\.[\\w$]+)*)\\s*}}$");

    @Override
    public String getType() {
        return "frontendExpression";
    }

    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        String value = ExtractorUtils.getCurrentPropertyNode(context).asText(null);
        String[] variablePath = getVariablePath(value);
        if (variablePath != null) {
            ModelVariableInfo.Variable variable = ExtractorUtils.processPropertiesAndReturnLastVariable(variablePath, context);
            variable.setType(context.getCurrentProperty().getVariableExtractor().getConfigurationAsString());
            addAllowedValues(variable, context);

        } else if (StringUtils.isNotEmpty(value) && ExtractorUtils.isExpression(value)) {
            ExtractorUtils.processReadVariablesFromExpression(value, context);
        }
    }

    protected void addAllowedValues(ModelVariableInfo.Variable variable, PaletteVariableExtractorContext context) {
    }

    /**
     * The variable path of a binding; a "$payload." prefix is dropped. Null when the value is no
     * binding or binds a built-in ("$"-prefixed) value.
     */
    public static String[] getVariablePath(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = BINDING.matcher(value.trim());
        if (!matcher.matches()) {
            return null;
        }
        String path = StringUtils.removeStart(matcher.group(1), "$payload.");
        return path.startsWith("$") ? null : path.split("\\.");
    }
}
