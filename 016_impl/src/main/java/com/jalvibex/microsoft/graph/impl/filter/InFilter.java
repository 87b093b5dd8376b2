/*
 * Encodes a membership test "(attribute in [v1,v2])" from escaped values. An empty value set
 * writes nothing, so a combining logical filter still produces output for its other parts.
 */
package com.jalvibex.microsoft.graph.impl.filter;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

public class InFilter extends AbstractFilter {

    private final String attribute;
    private final Collection<String> encodedValues;

    public InFilter(String attribute, Collection<String> values) {
        this.attribute = attribute;
        // The LinkedHashSet drops duplicates after escaping and keeps first-seen order, so values
        // a, b, a encode as the escaped a then b.
        this.encodedValues = values.stream().map(FilterUtils::escape).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public StringBuilder encode(StringBuilder sb) {
        if (encodedValues.isEmpty()) {
            return sb;
        }
        sb.append('(');
        sb.append(attribute);
        sb.append(" in [");
        sb.append(String.join(",", encodedValues));
        sb.append("])");
        return sb;
    }

}
