/*
 * Mutable bean of one stencil's shape measures for the layout named by type. Every field has a
 * plain getter and setter with no checks, so negative numbers or a minimum larger than expected
 * are kept as given.
 */
package com.jalvibex.palette.model;

/**
 * Size and spacing of a stencil's shape for one layout type. The numbers are boxed, so unset
 * reads as null.
 */
public class Layout {

    /**
     * Names which layout these numbers belong to. Any string is stored.
     */
    protected String type;
    /**
     * Lower bounds for the shape's own size.
     */
    protected Integer minWidth;
    protected Integer minHeight;
    /**
     * Separate lower bounds for the control, apart from the shape.
     */
    protected Integer minControlWidth;
    protected Integer minControlHeight;
    /**
     * Offsets along the x and y axes, kept independently of the margins.
     */
    protected Integer offsetX;
    protected Integer offsetY;
    /**
     * Only top and left margins exist, and no right or bottom margin is stored.
     */
    protected Integer marginTop;
    protected Integer marginLeft;
    /**
     * Spacing along x and y. As with every field here, null means unset, and readers must not
     * unbox it without a check.
     */
    protected Integer spacingX;
    protected Integer spacingY;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(Integer minWidth) {
        this.minWidth = minWidth;
    }

    public Integer getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(Integer minHeight) {
        this.minHeight = minHeight;
    }

    public Integer getMinControlWidth() {
        return minControlWidth;
    }

    public void setMinControlWidth(Integer minControlWidth) {
        this.minControlWidth = minControlWidth;
    }

    public Integer getMinControlHeight() {
        return minControlHeight;
    }

    public void setMinControlHeight(Integer minControlHeight) {
        this.minControlHeight = minControlHeight;
    }

    public Integer getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(Integer offsetX) {
        this.offsetX = offsetX;
    }

    public Integer getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(Integer offsetY) {
        this.offsetY = offsetY;
    }

    public Integer getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(Integer marginTop) {
        this.marginTop = marginTop;
    }

    public Integer getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(Integer marginLeft) {
        this.marginLeft = marginLeft;
    }

    public Integer getSpacingX() {
        return spacingX;
    }

    public void setSpacingX(Integer spacingX) {
        this.spacingX = spacingX;
    }

    public Integer getSpacingY() {
        return spacingY;
    }

    public void setSpacingY(Integer spacingY) {
        this.spacingY = spacingY;
    }
}
