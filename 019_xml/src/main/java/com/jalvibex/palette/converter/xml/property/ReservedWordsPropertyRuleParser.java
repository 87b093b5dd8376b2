/*
 * Builds a ReservedWordsRule purely from the current start element's scope, value and
 * evaluate-scope attributes. scope and value go through the set-valued helper, and evaluate-scope
 * goes through the single-value one.
 */
package com.jalvibex.palette.converter.xml.property;

import com.jalvibex.palette.converter.xml.PaletteXmlConverter;
import com.jalvibex.palette.converter.xml.PaletteXmlUtil;
import com.jalvibex.palette.converter.xml.Parser;
import com.jalvibex.palette.model.property.ReservedWordsRule;

import javax.xml.stream.XMLStreamReader;

public class ReservedWordsPropertyRuleParser implements Parser<ReservedWordsRule> {
    @Override
    public ReservedWordsRule parse(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) {
        ReservedWordsRule reservedWordsRule = new ReservedWordsRule();

        PaletteXmlUtil.applySetAttributeIfNotEmpty(xtr, "scope", reservedWordsRule::setScopes);
        PaletteXmlUtil.applySetAttributeIfNotEmpty(xtr, "value", reservedWordsRule::setWords);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "evaluate-scope", reservedWordsRule::setEvaluateScope);

        // The reader is not advanced, so the caller's loop passes over this element's end tag.
        return reservedWordsRule;
    }
}
