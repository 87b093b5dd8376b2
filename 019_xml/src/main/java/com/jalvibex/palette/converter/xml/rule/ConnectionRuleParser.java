/*
 * Reads a connection-rule element into a ConnectionRule: its role attribute, then every connects
 * child as a ConnectionRule.Connect. parse loops over events until the connection-rule end tag or
 * the end of input. parseConnectionRuleConnect only reads attributes, so the outer loop passes
 * over each connects end tag itself.
 */
package com.jalvibex.palette.converter.xml.rule;

import com.jalvibex.palette.converter.xml.PaletteXmlConverter;
import com.jalvibex.palette.converter.xml.PaletteXmlUtil;
import com.jalvibex.palette.converter.xml.Parser;
import com.jalvibex.palette.model.rule.ConnectionRule;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ConnectionRuleParser implements Parser<ConnectionRule> {
    protected static final String CONNECTS = "connects";
    protected static final String FROM = "from";
    protected static final String TO = "to";

    @Override
    public ConnectionRule parse(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        ConnectionRule connectionRule = new ConnectionRule();

        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "role", connectionRule::setRole);

        boolean doneWithCardinalityRule = false;
        while (!doneWithCardinalityRule && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                String localName = xtr.getLocalName();

                // Only connects children count; any other element and its content are passed over
                // without effect.
                if (CONNECTS.equals(localName)) {
                    connectionRule.addConnect(parseConnectionRuleConnect(xtr));
                }

            } else if (xtr.isEndElement() && "connection-rule".equals(xtr.getLocalName())) {
                doneWithCardinalityRule = true;
            }
        }

        return connectionRule;
    }

    public ConnectionRule.Connect parseConnectionRuleConnect(XMLStreamReader xtr) {
        ConnectionRule.Connect connect = new ConnectionRule.Connect();

        // from is stored as a single value while to goes through the set-valued helper, so a
        // connect holds one from and a set of to values.
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, FROM, connect::setFrom);
        PaletteXmlUtil.applySetAttributeIfNotEmpty(xtr, TO, connect::setTo);

        return connect;
    }
}
