/*
 * Builds a NamedRule from a rule element. Its name and url come from the element's attributes, and
 * then every nested start element up to the matching end tag becomes a Parameter. Because this
 * parser consumes its own children, the validation-rules loop in PropertyParser never sees the
 * parameter elements.
 */
package com.jalvibex.palette.converter.xml.property;

import com.jalvibex.palette.converter.xml.PaletteXmlConverter;
import com.jalvibex.palette.converter.xml.PaletteXmlUtil;
import com.jalvibex.palette.converter.xml.Parser;
import com.jalvibex.palette.model.property.NamedRule;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class NamedPropertyRuleParser implements Parser<NamedRule> {

    @Override
    public NamedRule parse(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        NamedRule namedRule = new NamedRule();
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "name", namedRule::setName);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "url", namedRule::setUrl);
        parseNamedRuleParameters(xtr, namedRule);
        return namedRule;
    }

    protected void parseNamedRuleParameters(XMLStreamReader xtr, NamedRule namedRule) throws XMLStreamException {
        boolean doneWithParameters = false;
        // The start element's own name is captured before advancing, so the loop ends at this
        // element's end tag whatever it is called. For example, <rule name="r"><p name="a"
        // value="1"/></rule> yields one Parameter with name a and value 1, then stops at </rule>.
        String startLocalName = xtr.getLocalName();
        while (!doneWithParameters && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                // Any child start element counts as a parameter whatever its tag name; only its
                // name and value attributes are read.
                namedRule.addParameter(parseParameter(xtr));
            } else if (xtr.isEndElement() && startLocalName.equals(xtr.getLocalName())) {
                doneWithParameters = true;
            }
        }
    }

    protected NamedRule.Parameter parseParameter(XMLStreamReader xtr) {
        NamedRule.Parameter parameter = new NamedRule.Parameter();
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "name", parameter::setName);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "value", parameter::setValue);
        return parameter;
    }
}
