/*
 * Encodes "(attribute op value)" with the operator from the subclass. The value is written exactly
 * as given, so each subclass must escape or format it before passing it in.
 */
package com.jalvibex.microsoft.graph.impl.filter;

public abstract class CompareFilter extends AbstractFilter {

    private final String attribute;
    private final String encodedValue;

    protected CompareFilter(String attribute, String encodedValue) {
        this.attribute = attribute;
        this.encodedValue = encodedValue;
    }

    @Override
    public StringBuilder encode(StringBuilder sb) {
        sb.append('(');
        sb.append(attribute);
        sb.append(' ');
        sb.append(getCompareString());
        sb.append(' ');
        sb.append(encodedValue);
        sb.append(')');
        return sb;
    }

    protected abstract String getCompareString();

}
