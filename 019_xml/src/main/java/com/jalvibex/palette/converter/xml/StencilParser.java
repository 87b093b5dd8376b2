/*
 * Turns one component element of a palette XML stream into a Stencil. The element's own attributes
 * are copied onto the stencil first, and then the reader is advanced through its content until the
 * component end tag. Nested attribute elements go to the property parser that the
 * PaletteXmlConverter supplies, and layout elements are read here into Layout objects. The reader
 * is shared with those helpers, so each must leave it at or inside the child it handled for the
 * loop here to resume correctly.
 */
package com.jalvibex.palette.converter.xml;

import com.jalvibex.palette.model.Layout;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class StencilParser implements Parser<Stencil> {

    @Override
    public Stencil parse(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        // Attributes are read before the first xtr.next() because StAX exposes attribute values
        // only while the reader sits on the start element; moving this block below the loop would
        // lose them.
        Stencil stencil = new Stencil();
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "id", stencil::setId);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "type", stencil::setType);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "title", stencil::setTitle);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "description", stencil::setDescription);
        // Only an explicit false changes anything: visible="false" sets hide to true, while
        // visible="true" leaves hide as the new Stencil has it.
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "visible", visible -> {
            if (!visible) {
                stencil.setHide(true);
            }
        });
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "presentation-id", stencil::setPresentationId);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "ref", stencil::setRefId);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "extends", stencil::setSuperId);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "xmltag", stencil::setXmlTag);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "index", stencil::setIndex);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "shortcut-menu-index", stencil::setShortcutMenuIndex);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "default-lane-id", stencil::setDefaultLaneId);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "behaviour-type", stencil::setBehaviourType);
        PaletteXmlUtil.applySetAttributeIfNotEmpty(xtr, "attribute-groups", stencil::setPropertyPackages);
        PaletteXmlUtil.applySetAttributeIfNotEmpty(xtr, "roles", stencil::setRoles);
        PaletteXmlUtil.applySetAttributeIfNotEmpty(xtr, "exclude-roles", stencil::setExcludeRoles);

        boolean doneWithStencil = false;
        // Walks events until the component end tag or the end of input. Start elements other than
        // attribute and layout are passed over one event at a time, so elements nested inside them
        // still reach this dispatch.
        while (!doneWithStencil && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                String localName = xtr.getLocalName();
                if ("attribute".equals(localName)) {
                    // The property parser consumes events up to this attribute element's end tag,
                    // so its children are not seen by this loop.
                    stencil.addProperty(parseProperty(xtr, paletteXmlConverter));
                    
                } else if ("layout".equals(localName)) {
                    stencil.addLayout(parseLayout(xtr));
                }
                
            } else if (xtr.isEndElement() && "component".equals(xtr.getLocalName())) {
                doneWithStencil = true;
            }
        }
        return stencil;
    }

    protected Property parseProperty(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        return paletteXmlConverter.getPropertyParser().parse(xtr, paletteXmlConverter);
    }

    /**
     * Reads only the current start element's attributes and never calls next(); the layout end tag
     * is then met by the loop in parse and ignored, since it is not a component end tag.
     */
    protected Layout parseLayout(XMLStreamReader xtr) {
        Layout layout = new Layout();
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "type", layout::setType);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "min-width", layout::setMinWidth);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "min-height", layout::setMinHeight);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "min-control-width", layout::setMinControlWidth);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "min-control-height", layout::setMinControlHeight);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "offset-x", layout::setOffsetX);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "offset-y", layout::setOffsetY);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "margin-top", layout::setMarginTop);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "margin-left", layout::setMarginLeft);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "spacing-x", layout::setSpacingX);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "spacing-y", layout::setSpacingY);
        return layout;
    }
}
