/*
 * Builds a RangeRule from an element's min and max attributes, then recurses into any element
 * nested inside it. parse and parseSubRange call each other, so each nested start element becomes
 * its own RangeRule and is handed to setSubRange. The reader must be on the element's start tag
 * when parse is called.
 */
package com.jalvibex.palette.converter.xml.property;

import com.jalvibex.palette.converter.xml.PaletteXmlConverter;
import com.jalvibex.palette.converter.xml.PaletteXmlUtil;
import com.jalvibex.palette.converter.xml.Parser;
import com.jalvibex.palette.model.property.RangeRule;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class RangePropertyRuleParser implements Parser<RangeRule> {
    @Override
    public RangeRule parse(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        RangeRule rangeRule = new RangeRule();

        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "min", rangeRule::setMin);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "max", rangeRule::setMax);
        parseSubRange(xtr, rangeRule, paletteXmlConverter);

        return rangeRule;
    }

    protected void parseSubRange(XMLStreamReader xtr, RangeRule rangeRule, PaletteXmlConverter paletteXmlConverter)
        throws XMLStreamException {
        boolean doneWithSubRange = false;
        // Read before next() moves the reader on. A nested call consumes its own end tag, so only
        // this element's end tag stops this loop.
        String startLocalName = xtr.getLocalName();
        while (!doneWithSubRange && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                rangeRule.setSubRange(parse(xtr, paletteXmlConverter));
            } else if (xtr.isEndElement() && startLocalName.equals(xtr.getLocalName())) {
                doneWithSubRange = true;
            }
        }
    }
}
