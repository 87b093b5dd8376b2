/*
 * Stores layout entries for a rule in two lists, ins and outs; each Layout carries four double
 * offsets for top, right, bottom and left plus an edge role string.
 */
package com.jalvibex.palette.model.rule;

import java.util.ArrayList;
import java.util.List;

public class LayoutRule extends BaseRule {

    /**
     * Null until addIn or setIns, and likewise addOut or setOuts, provide a list; readers must
     * allow for null.
     */
    protected List<Layout> ins;
    protected List<Layout> outs;

    public List<Layout> getIns() {
        return ins;
    }

    /**
     * Appends to whatever list is held, including one passed to setIns, so that list must accept
     * add.
     */
    public void addIn(Layout in) {
        if (ins == null) {
            ins = new ArrayList<>();
        }
        ins.add(in);
    }


    public void setIns(List<Layout> ins) {
        this.ins = ins;
    }

    public List<Layout> getOuts() {
        return outs;
    }

    /**
     * Same lazy creation as addIn, applied to the outs list.
     */
    public void addOut(Layout out) {
        if (outs == null) {
            outs = new ArrayList<>();
        }
        outs.add(out);
    }

    public void setOuts(List<Layout> outs) {
        this.outs = outs;
    }

    public static class Layout {
        /**
         * Primitive doubles default to 0.0, so an unset side cannot be told apart from an explicit
         * zero, unlike the boxed Integer maximum in CardinalityRule.Edge.
         */
        protected double top;
        protected double right;
        protected double bottom;
        protected double left;
        protected String edgeRole;

        public double getTop() {
            return top;
        }

        public void setTop(double top) {
            this.top = top;
        }

        public double getRight() {
            return right;
        }

        public void setRight(double right) {
            this.right = right;
        }

        public double getBottom() {
            return bottom;
        }

        public void setBottom(double bottom) {
            this.bottom = bottom;
        }

        public double getLeft() {
            return left;
        }

        public void setLeft(double left) {
            this.left = left;
        }

        public String getEdgeRole() {
            return edgeRole;
        }

        public void setEdgeRole(String edgeRole) {
            this.edgeRole = edgeRole;
        }
    }
}
