/*
 * Renders one attribute:value pair as a quoted term, with the value escaped once at construction.
 */
package com.jalvibex.microsoft.graph.impl.search;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.springframework.util.StringUtils;

public class SearchTerm extends AbstractSearch {

    private final String attribute;
    private final String encodedValue;

    public SearchTerm(String attribute, String value) {
        this.attribute = attribute;
        // Null, empty and whitespace-only values are rejected before escaping.
        if (!StringUtils.hasText(value)) {
            throw new FlowableIllegalArgumentException("value is empty");
        }
        this.encodedValue = SearchUtils.escape(value);
    }

    @Override
    public StringBuilder encode(StringBuilder sb) {
        // Only the value is escaped and the attribute goes in as given, so value a"b becomes
        // "subject:a\"b".
        sb.append('"');
        sb.append(attribute);
        sb.append(':');
        sb.append(encodedValue);
        sb.append('"');

        return sb;
    }
}
