/*
 * Builds a LengthRule from the integer min and max attributes of the current start element, for
 * length elements inside validation-rules.
 */
package com.jalvibex.palette.converter.xml.property;

import com.jalvibex.palette.converter.xml.PaletteXmlConverter;
import com.jalvibex.palette.converter.xml.PaletteXmlUtil;
import com.jalvibex.palette.converter.xml.Parser;
import com.jalvibex.palette.model.property.LengthRule;

import javax.xml.stream.XMLStreamReader;

public class LengthPropertyRuleParser implements Parser<LengthRule> {

    @Override
    public LengthRule parse(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) {
        // Nothing here calls next(), so the element's end tag is left to the caller's loop.
        LengthRule lengthRule = new LengthRule();
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "min", lengthRule::setMin);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "max", lengthRule::setMax);
        return lengthRule;
    }
}
