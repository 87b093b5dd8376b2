/*
 * Reads a containment-rule element into a ContainmentRule across three nesting levels. The rule
 * itself has role, contains and exclude attributes. Each children element becomes a
 * ContainmentRule.Child with a set of types, and each attribute element inside a child carries an
 * id and a visible flag. parse and parseContainmentChild each run their own event loop, each
 * ending on its own end tag, while parseContainmentChildAttribute reads only attributes. Each
 * method assumes the reader is on the start tag of its element when called.
 */
package com.jalvibex.palette.converter.xml.rule;

import com.jalvibex.palette.converter.xml.PaletteXmlConverter;
import com.jalvibex.palette.converter.xml.PaletteXmlUtil;
import com.jalvibex.palette.converter.xml.Parser;
import com.jalvibex.palette.model.rule.ContainmentRule;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ContainmentRuleParser implements Parser<ContainmentRule> {
    protected static final String CONTAINS = "contains";
    protected static final String EXCLUDE = "exclude";
    protected static final String CHILDREN = "children";
    protected static final String TYPES = "types";

    @Override
    public ContainmentRule parse(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        ContainmentRule containmentRule = new ContainmentRule();

        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "role", containmentRule::setRole);
        PaletteXmlUtil.applySetAttributeIfNotEmpty(xtr, CONTAINS, containmentRule::setContains);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, EXCLUDE, containmentRule::setExclude);

        boolean doneWithContainmentRule = false;
        while (!doneWithContainmentRule && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                String localName = xtr.getLocalName();

                if (CHILDREN.equals(localName)) {
                    containmentRule.addChild(parseContainmentChild(xtr));
                }

            } else if (xtr.isEndElement() && "containment-rule".equals(xtr.getLocalName())) {
                doneWithContainmentRule = true;
            }
        }

        return containmentRule;
    }

    protected ContainmentRule.Child parseContainmentChild(XMLStreamReader xtr) throws XMLStreamException {
        ContainmentRule.Child child = new ContainmentRule.Child();

        PaletteXmlUtil.applySetAttributeIfNotEmpty(xtr, TYPES, child::setTypes);

        // This inner loop consumes events up to the children end tag, so when it returns, the
        // outer loop resumes after that child and sees only its siblings.
        boolean doneWithContainmentChild = false;
        while (!doneWithContainmentChild && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                String localName = xtr.getLocalName();

                // Elements other than attribute inside a child are ignored.
                if ("attribute".equals(localName)) {
                    child.addAttribute(parseContainmentChildAttribute(xtr));
                }

            } else if (xtr.isEndElement() && CHILDREN.equals(xtr.getLocalName())) {
                doneWithContainmentChild = true;
            }
        }

        return child;
    }

    /**
     * Reads id and visible from the attribute element only. The reader is left on its start tag,
     * and the child loop steps past its end tag.
     */
    protected ContainmentRule.ChildAttribute parseContainmentChildAttribute(XMLStreamReader xtr) {
        ContainmentRule.ChildAttribute attribute = new ContainmentRule.ChildAttribute();

        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "id", attribute::setId);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "visible", attribute::setVisible);

        return attribute;
    }
}
