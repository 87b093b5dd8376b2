/*
 * Gathers a palette's stencil rules in five separately typed lists: cardinality, connection,
 * containment, morphing and layout. Each list is read and replaced whole through its own getter
 * and setter. Nothing here creates, copies or merges lists, so a getter returns exactly the list
 * last passed to its setter, or null if none was; callers must null-check before iterating.
 */
package com.jalvibex.palette.model.rule;

import java.util.List;

/**
 * The stencil rules of a palette, one list per kind; a list is null when the palette has none.
 */
public class Rules {

    protected List<CardinalityRule> cardinalityRules;
    protected List<ConnectionRule> connectionRules;
    protected List<ContainmentRule> containmentRules;
    protected List<MorphingRule> morphingRules;
    protected List<LayoutRule> layoutRules;

    public List<CardinalityRule> getCardinalityRules() {
        return cardinalityRules;
    }

    public void setCardinalityRules(List<CardinalityRule> cardinalityRules) {
        this.cardinalityRules = cardinalityRules;
    }

    public List<ConnectionRule> getConnectionRules() {
        return connectionRules;
    }

    public void setConnectionRules(List<ConnectionRule> connectionRules) {
        this.connectionRules = connectionRules;
    }

    public List<ContainmentRule> getContainmentRules() {
        return containmentRules;
    }

    public void setContainmentRules(List<ContainmentRule> containmentRules) {
        this.containmentRules = containmentRules;
    }

    public List<MorphingRule> getMorphingRules() {
        return morphingRules;
    }

    public void setMorphingRules(List<MorphingRule> morphingRules) {
        this.morphingRules = morphingRules;
    }

    public List<LayoutRule> getLayoutRules() {
        return layoutRules;
    }

    public void setLayoutRules(List<LayoutRule> layoutRules) {
        this.layoutRules = layoutRules;
    }
}
