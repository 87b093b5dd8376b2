package com.jalvibex.palette.model;

import java.util.Collection;

/**
 * A tab of the property panel, grouping section categories by their ids.
 */
public class Tab {

    protected String id;
    protected Integer index;
    protected Boolean visible;
    protected String title;
    protected String icon;
    protected Collection<String> sectionCategories;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Collection<String> getSectionCategories() {
        return sectionCategories;
    }

    /**
     * Keeps the caller's collection itself; the mapper clears and refills it on updates.
     */
    public void setSectionCategories(Collection<String> sectionCategories) {
        this.sectionCategories = sectionCategories;
    }
}
