/*
 * Reads a cardinality-rule element: its role attribute, then each incoming and outgoing child as a
 * CardinalityRule.Edge carrying a role and an integer maximum. parse drives a StAX loop that must
 * start on the rule's start tag and stops at the cardinality-rule end tag or at the end of input.
 * parseCardinalityRuleEdge reads only attributes and leaves the reader where it is.
 */
package com.jalvibex.palette.converter.xml.rule;

import com.jalvibex.palette.converter.xml.PaletteXmlConverter;
import com.jalvibex.palette.converter.xml.PaletteXmlUtil;
import com.jalvibex.palette.converter.xml.Parser;
import com.jalvibex.palette.model.rule.CardinalityRule;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class CardinalityRuleParser implements Parser<CardinalityRule> {
    protected static final String INCOMING = "incoming";
    protected static final String OUTGOING = "outgoing";
    protected static final String MAXIMUM = "maximum";

    @Override
    public CardinalityRule parse(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        CardinalityRule cardinalityRule = new CardinalityRule();

        // Attributes are read before the loop because next() leaves the start tag, and its
        // attributes, behind.
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "role", cardinalityRule::setRole);

        boolean doneWithCardinalityRule = false;
        while (!doneWithCardinalityRule && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                String localName = xtr.getLocalName();

                // Any other child element is skipped, and its end tag is ignored because its name
                // does not match.
                if (INCOMING.equals(localName)) {
                    cardinalityRule.addIncomingEdge(parseCardinalityRuleEdge(xtr));
                } else if (OUTGOING.equals(localName)) {
                    cardinalityRule.addOutgoingEdge(parseCardinalityRuleEdge(xtr));
                }

            } else if (xtr.isEndElement() && "cardinality-rule".equals(xtr.getLocalName())) {
                doneWithCardinalityRule = true;
            }
        }

        return cardinalityRule;
    }

    protected CardinalityRule.Edge parseCardinalityRuleEdge(XMLStreamReader xtr) {
        CardinalityRule.Edge edge = new CardinalityRule.Edge();

        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "role", edge::setRole);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, MAXIMUM, edge::setMaximum);

        return edge;
    }
}
