/*
 * Writes a caller-supplied filter string verbatim; a null or empty string contributes nothing.
 */
package com.jalvibex.microsoft.graph.impl.filter;

import org.springframework.util.StringUtils;

public class HardcodedFilter extends AbstractFilter {

    private final String filter;

    public HardcodedFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public StringBuilder encode(StringBuilder sb) {
        if (!StringUtils.hasLength(filter)) {
            return sb;
        }
        sb.append(filter);
        return sb;
    }

}
