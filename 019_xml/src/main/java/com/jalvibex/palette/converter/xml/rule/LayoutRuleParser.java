/*
 * Reads a layout-rule element into a LayoutRule: its role attribute, then each in and out child as
 * a LayoutRule.Layout. Both child kinds share one attribute reader, which takes top, right, bottom
 * and left through the double helper and edgerole as text. The two kinds therefore differ only in
 * which list they are added to. parse loops until the layout-rule end tag or the end of input.
 */
package com.jalvibex.palette.converter.xml.rule;

import com.jalvibex.palette.converter.xml.PaletteXmlConverter;
import com.jalvibex.palette.converter.xml.PaletteXmlUtil;
import com.jalvibex.palette.converter.xml.Parser;
import com.jalvibex.palette.model.rule.LayoutRule;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class LayoutRuleParser implements Parser<LayoutRule> {
    protected static final String IN = "in";
    protected static final String OUT = "out";
    protected static final String TOP = "top";
    protected static final String RIGHT = "right";
    protected static final String BOTTOM = "bottom";
    protected static final String LEFT = "left";
    protected static final String EDGEROLE = "edgerole";

    @Override
    public LayoutRule parse(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        LayoutRule layoutRule = new LayoutRule();

        // Read before the loop, since attributes are only reachable while the reader is on the
        // start tag.
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "role", layoutRule::setRole);

        boolean doneWithLayoutRule = false;
        while (!doneWithLayoutRule && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                String localName = xtr.getLocalName();

                // Each in or out child is parsed from attributes only. The reader stays on that
                // child, and the next iteration steps past its content and end tag.
                if (IN.equals(localName)) {
                    layoutRule.addIn(parseLayoutRuleLayout(xtr));
                } else if (OUT.equals(localName)) {
                    layoutRule.addOut(parseLayoutRuleLayout(xtr));
                }

            } else if (xtr.isEndElement() && "layout-rule".equals(xtr.getLocalName())) {
                doneWithLayoutRule = true;
            }
        }

        return layoutRule;
    }

    protected LayoutRule.Layout parseLayoutRuleLayout(XMLStreamReader xtr) {
        LayoutRule.Layout layout = new LayoutRule.Layout();

        PaletteXmlUtil.applyAttributeIfDouble(xtr, TOP, layout::setTop);
        PaletteXmlUtil.applyAttributeIfDouble(xtr, RIGHT, layout::setRight);
        PaletteXmlUtil.applyAttributeIfDouble(xtr, BOTTOM, layout::setBottom);
        PaletteXmlUtil.applyAttributeIfDouble(xtr, LEFT, layout::setLeft);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, EDGEROLE, layout::setEdgeRole);

        return layout;
    }
}
