package com.jalvibex.palette.model.property;

/**
 * Validation rule stored under the "length" id. The bounds are boxed, so unset reads as null.
 */
public class LengthRule extends BasePropertyValidationRule {

    public static String LENGTH_ID = "length";

    protected Integer min;
    protected Integer max;

    public LengthRule() {
        super(LENGTH_ID);
    }

    public Integer getMin() {
        return min;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }
}
