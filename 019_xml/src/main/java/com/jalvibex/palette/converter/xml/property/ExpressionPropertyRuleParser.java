/*
 * Builds an ExpressionRule from the pattern and modifiers attributes of the current start element,
 * for expression elements found inside validation-rules by PropertyParser.
 */
package com.jalvibex.palette.converter.xml.property;

import com.jalvibex.palette.converter.xml.PaletteXmlConverter;
import com.jalvibex.palette.converter.xml.PaletteXmlUtil;
import com.jalvibex.palette.converter.xml.Parser;
import com.jalvibex.palette.model.property.ExpressionRule;

import javax.xml.stream.XMLStreamReader;

public class ExpressionPropertyRuleParser implements Parser<ExpressionRule> {

    @Override
    public ExpressionRule parse(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) {
        // The reader is not advanced, so the calling validation-rules loop meets this element's
        // end tag itself.
        ExpressionRule expressionRule = new ExpressionRule();
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "pattern", expressionRule::setPattern);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "modifiers", expressionRule::setModifiers);
        return expressionRule;
    }
}
