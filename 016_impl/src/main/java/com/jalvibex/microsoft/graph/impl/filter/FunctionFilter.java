/*
 * Encodes a function call "name(attribute,value)" without outer parentheses. The value is escaped
 * once here, and the attribute is written unchanged.
 */
package com.jalvibex.microsoft.graph.impl.filter;

public abstract class FunctionFilter extends AbstractFilter {

    private final String attribute;
    private final String value;

    public FunctionFilter(String attribute, String value) {
        this.attribute = attribute;
        this.value = FilterUtils.escape(value);
    }

    @Override
    public StringBuilder encode(StringBuilder sb) {
        sb.append(getFunctionString());
        sb.append('(');
        sb.append(attribute);
        sb.append(',');
        sb.append(value);
        sb.append(')');
        return sb;
    }

    protected abstract String getFunctionString();

}
