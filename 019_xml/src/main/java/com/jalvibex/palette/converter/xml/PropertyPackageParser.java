/*
 * Builds a property package from an attribute-group or custom-attributes-group element. Its id
 * attribute becomes the package name, and each nested attribute element is parsed by the
 * converter's current property parser and added in document order.
 */
package com.jalvibex.palette.converter.xml;

import com.jalvibex.palette.model.PropertyPackage;
import com.jalvibex.palette.model.property.Property;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class PropertyPackageParser implements Parser<PropertyPackage> {

    @Override
    public PropertyPackage parse(XMLStreamReader xtr, PaletteXmlConverter converter) throws XMLStreamException {
        boolean doneWithAttributeGroup = false;
        String id = xtr.getAttributeValue(null, "id");

        PropertyPackage propertyPackage = new PropertyPackage();
        propertyPackage.setName(id);

        // Remembering the opening tag's name lets one parser serve both container elements,
        // stopping at whichever end tag matches it.
        String startLocalName = xtr.getLocalName();

        while (!doneWithAttributeGroup && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                if (ATTRIBUTE.equals(xtr.getLocalName())) {
                    Property property = converter.getPropertyParser().parse(xtr, converter);
                    propertyPackage.addProperty(property);
                }

            } else if (xtr.isEndElement() && startLocalName.equals(xtr.getLocalName())) {
                doneWithAttributeGroup = true;
            }
        }

        return propertyPackage;
    }

}
