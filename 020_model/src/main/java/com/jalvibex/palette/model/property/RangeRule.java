/*
 * Holds a validation rule registered under the "range" identifier, with its lower and upper bounds
 * kept as strings and an optional nested RangeRule; toString prints the whole chain, because
 * concatenating getSubRange() calls toString on each nested rule in turn.
 */
package com.jalvibex.palette.model.property;

public class RangeRule extends BasePropertyValidationRule {
    
    /**
     * Passed to the superclass constructor, so every RangeRule carries this identifier.
     */
    public static String RANGE_ID = "range";
    
    protected String min;
    protected String max;
    /**
     * Optional nested rule; when null, toString leaves out the subRange part.
     */
    protected RangeRule subRange;
    
    public RangeRule() {
        super(RANGE_ID);
    }
    
    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }
    
    public RangeRule getSubRange() {
        return subRange;
    }
    
    public void setSubRange(RangeRule subRange) {
        this.subRange = subRange;
    }
    
    @Override
    public String toString() {
        if (subRange == null) {
            return "RangeRule[ min '" + getMin() + "' - max '" + getMax() + "' ]";
        } else {
            return "RangeRule[ min '" + getMin() + "' - max '" + getMax() + "' - subRange - '" + getSubRange() + "' ]";
        }
    }

}
