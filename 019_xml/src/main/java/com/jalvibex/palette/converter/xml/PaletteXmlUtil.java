/*
 * Static helpers that read one attribute by local name, with no namespace, from the reader's
 * current element, convert it, and pass it to a consumer only when present and non-empty; a
 * missing attribute leaves the target untouched.
 */
package com.jalvibex.palette.converter.xml;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;

public class PaletteXmlUtil {

    public static void applyAttributeIfNotEmpty(XMLStreamReader xtr, String attributeLocalName, Consumer<String> consumer) {
        String value = xtr.getAttributeValue(null, attributeLocalName);
        if (StringUtils.isNotEmpty(value)) {
            consumer.accept(value);
        }
    }
    
    public static void applyListAttributeIfNotEmpty(XMLStreamReader xtr, String attributeLocalName, Consumer<List<String>> consumer) {
        String value = xtr.getAttributeValue(null, attributeLocalName);
        if (StringUtils.isNotEmpty(value)) {
            // Split keeps inner empty pieces but drops trailing ones: a, b , c gives [a, b, c],
            // a,,b gives [a, , b], and a,b, gives [a, b].
            List<String> listValue = Stream.of(value.split(","))
                            .map(String::trim)
                            .collect(Collectors.toList());
            consumer.accept(listValue);
        }
    }
    
    public static void applySetAttributeIfNotEmpty(XMLStreamReader xtr, String attributeLocalName, Consumer<Set<String>> consumer) {
        String value = xtr.getAttributeValue(null, attributeLocalName);
        if (StringUtils.isNotEmpty(value)) {
            // LinkedHashSet keeps first-seen order and drops repeats, so b,a,b gives [b, a].
            Set<String> listValue = Stream.of(value.split(","))
                            .map(String::trim)
                            .collect(Collectors.toCollection(LinkedHashSet::new));
            consumer.accept(listValue);
        }
    }

    public static void applyAttributeIfInteger(XMLStreamReader xtr, String attributeLocalName, Consumer<Integer> consumer) {
        String value = xtr.getAttributeValue(null, attributeLocalName);
        if (StringUtils.isNotEmpty(value)) {
            try {
                // Integer.parseInt does not trim, so 12 is applied, but 1.5 or a padded value is
                // caught and the consumer is never called.
                int integerValue = Integer.parseInt(value);
                consumer.accept(integerValue);
            } catch (NumberFormatException e) {
                // Invalid number value in attribute
            }
        }
    }
    
    public static void applyAttributeIfDouble(XMLStreamReader xtr, String attributeLocalName, Consumer<Double> consumer) {
        String value = xtr.getAttributeValue(null, attributeLocalName);
        if (StringUtils.isNotEmpty(value)) {
            try {
                // Double.parseDouble trims surrounding whitespace and accepts forms such as 1e3,
                // giving 1000.0.
                double doubleValue = Double.parseDouble(value);
                consumer.accept(doubleValue);
            } catch (NumberFormatException e) {
                // Invalid double value in attribute
            }
        }
    }
    
    public static void applyAttributeIfBoolean(XMLStreamReader xtr, String attributeLocalName, Consumer<Boolean> consumer) {
        String value = xtr.getAttributeValue(null, attributeLocalName);
        if (StringUtils.isNotEmpty(value)) {
            // Any non-empty value other than true, in any letter case, yields false, so yes still
            // sets false.
            boolean booleanValue = Boolean.parseBoolean(value);
            consumer.accept(booleanValue);
        }
    }
}
