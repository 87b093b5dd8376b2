/*
 * Mutable bean for one palette group: its title, description, index and base stencil id, the
 * groups it sits under, and the views it appears in. parentGroups can be grown one id at a time or
 * replaced whole. visibleInViews can only be replaced.
 */
package com.jalvibex.palette.model;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A palette group of stencils. baseStencilId names the group's first stencil.
 */
public class Group {

    protected String id;
    protected String title;
    protected String description;
    /**
     * Boxed, so an unset position reads as null rather than 0.
     */
    protected Integer index;
    protected String baseStencilId;
    /**
     * Null until addParentGroup or the setter runs, and the getter returns it as it is, so callers
     * must handle null.
     */
    protected Collection<String> parentGroups;
    /**
     * No adder exists, so this stays null unless the setter supplies a collection. The reference
     * is kept without copying.
     */
    protected Collection<String> visibleInViews;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getBaseStencilId() {
        return baseStencilId;
    }

    public void setBaseStencilId(String baseStencilId) {
        this.baseStencilId = baseStencilId;
    }

    public Collection<String> getParentGroups() {
        return parentGroups;
    }

    /**
     * Created lazily as a LinkedHashSet, like the sets of Stencil. A collection given to the
     * setter is written into, so it must be modifiable.
     */
    public void addParentGroup(String parentGroup) {
        if (parentGroups == null) {
            parentGroups = new LinkedHashSet<>();
        }
        // A set, so adding the same parent id twice keeps one entry in its first position.
        parentGroups.add(parentGroup);
    }

    public void setParentGroups(Collection<String> parentGroups) {
        this.parentGroups = parentGroups;
    }

    public Collection<String> getVisibleInViews() {
        return visibleInViews;
    }

    public void setVisibleInViews(Collection<String> visibleInViews) {
        this.visibleInViews = visibleInViews;
    }
}
