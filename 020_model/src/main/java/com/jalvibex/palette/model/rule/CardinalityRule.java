/*
 * Describes the edges a rule allows as two lists of Edge entries, one for incoming and one for
 * outgoing edges, each pairing a role name with an optional maximum.
 */
package com.jalvibex.palette.model.rule;

import java.util.ArrayList;
import java.util.List;

public class CardinalityRule extends BaseRule {

    /**
     * Both lists stay null until a first add call or a setter supplies one, so the getters can
     * return null.
     */
    protected List<Edge> incomingEdges;
    protected List<Edge> outgoingEdges;

    public List<Edge> getIncomingEdges() {
        return incomingEdges;
    }

    /**
     * Creates the list on first use; after setIncomingEdges the edge is appended to that same list
     * object, which must therefore accept add.
     */
    public void addIncomingEdge(Edge incomingEdge) {
        if (incomingEdges == null) {
            incomingEdges = new ArrayList<>();
        }
        incomingEdges.add(incomingEdge);
    }

    public void setIncomingEdges(List<Edge> incomingEdges) {
        this.incomingEdges = incomingEdges;
    }

    public List<Edge> getOutgoingEdges() {
        return outgoingEdges;
    }

    public void addOutgoingEdge(Edge outgoingEdge) {
        if (outgoingEdges == null) {
            outgoingEdges = new ArrayList<>();
        }
        outgoingEdges.add(outgoingEdge);
    }

    public void setOutgoingEdges(List<Edge> outgoingEdges) {
        this.outgoingEdges = outgoingEdges;
    }

    public static class Edge {
        protected String role;
        /**
         * Boxed, so a null maximum stays distinct from zero.
         */
        protected Integer maximum;

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public Integer getMaximum() {
            return maximum;
        }

        public void setMaximum(Integer maximum) {
            this.maximum = maximum;
        }
    }
}
