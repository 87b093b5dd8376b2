/*
 * Encodes a test that any element of a collection property equals a value, such as
 * "(emails/any(c:c+eq+V))" with V the escaped value.
 */
package com.jalvibex.microsoft.graph.impl.filter;

public class CollectionContainsFilter extends AbstractFilter {

    private final String attribute;
    private final String value;
    
    public CollectionContainsFilter(String attribute, String value) {
        // Drops any "[n]" suffix so "emails[0]" filters on "emails".
        this.attribute = attribute.split("\\[")[0];
        this.value = FilterUtils.escape(value);
    }
    
    @Override
    public StringBuilder encode(StringBuilder sb) {
        sb.append('(');
        sb.append(attribute);
        sb.append("/any(c:c+eq+");
        sb.append(value);
        sb.append(")");
        sb.append(')');
        return sb;
    }

}
