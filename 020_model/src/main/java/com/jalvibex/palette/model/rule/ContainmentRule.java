/*
 * Stores a containment rule as a mutable bean: the role from BaseRule, a set of contained roles,
 * an exclude flag, and nested Child entries. Each Child pairs a set of types with ChildAttribute
 * visibility settings. Lists are either replaced whole through the setters or appended to through
 * addChild and addAttribute, which create an ArrayList on first use. Getters return the stored
 * collections themselves, so a caller that modifies one changes the rule.
 */
package com.jalvibex.palette.model.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A stencil with this role may contain stencils of the roles in contains (or, with exclude, of
 * all other roles). Children set which attributes are visible on contained types. The lists stay
 * null until the first add.
 */
public class ContainmentRule extends BaseRule {

    protected Set<String> contains;
    /**
     * Boxed, so null means not set; unboxing it without a null check throws.
     */
    protected Boolean exclude;
    protected List<Child> children;

    public Set<String> getContains() {
        return contains;
    }

    public void setContains(Set<String> contains) {
        this.contains = contains;
    }

    public Boolean getExclude() {
        return exclude;
    }

    public void setExclude(Boolean exclude) {
        this.exclude = exclude;
    }

    public List<Child> getChildren() {
        return children;
    }

    /**
     * Appends to whatever list setChildren last stored, so a list passed there must accept
     * additions; after setChildren(null) the next add starts a new list.
     */
    public void addChild(Child child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void setChildren(List<Child> children) {
        this.children = children;
    }

    public static class Child {
        protected Set<String> types;
        protected List<ChildAttribute> attributes;

        public Set<String> getTypes() {
            return types;
        }

        public void setTypes(Set<String> types) {
            this.types = types;
        }

        public List<ChildAttribute> getAttributes() {
            return attributes;
        }

        public void addAttribute(ChildAttribute attribute) {
            if (attributes == null) {
                attributes = new ArrayList<>();
            }
            attributes.add(attribute);
        }

        public void setAttributes(List<ChildAttribute> attributes) {
            this.attributes = attributes;
        }
    }

    public static class ChildAttribute {
        protected String id;
        protected Boolean visible;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Boolean getVisible() {
            return visible;
        }

        public void setVisible(Boolean visible) {
            this.visible = visible;
        }
    }
}
