/*
 * Parses the element at the reader's position into a T; the converter supplies nested parsers.
 */
package com.jalvibex.palette.converter.xml;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public interface Parser<T> extends PaletteXmlConstants {

    T parse(XMLStreamReader xtr, PaletteXmlConverter converter) throws XMLStreamException;
}
