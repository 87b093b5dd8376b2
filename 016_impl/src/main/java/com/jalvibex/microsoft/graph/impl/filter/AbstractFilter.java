/*
 * Base filter that encodes into a fresh 256-character builder through the subclass's
 * encode(StringBuilder), and uses that text as toString.
 */
package com.jalvibex.microsoft.graph.impl.filter;

import com.jalvibex.microsoft.graph.api.filter.Filter;

public abstract class AbstractFilter implements Filter {
    
    private static final int DEFAULT_CAPACITY = 256;
    
    public String encode() {
        StringBuilder sb = new StringBuilder(DEFAULT_CAPACITY);
        sb = encode(sb);
        return sb.toString();
    }
    
    @Override
    public String toString() {
        return encode();
    }
    
}
