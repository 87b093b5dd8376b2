package com.jalvibex.palette.model;

import java.util.Collection;

/**
 * The groups offered in the quick menu of one element type; the palette keys it by that type.
 */
public class QuickMenu {

    protected String elementType;
    protected Collection<String> groups;

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public Collection<String> getGroups() {
        return groups;
    }

    public void setGroups(Collection<String> groups) {
        this.groups = groups;
    }
}
