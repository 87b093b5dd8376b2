package com.jalvibex.palette.model;

/**
 * A section category of the property panel. Index and visible are boxed, so unset reads as null.
 */
public class Category {

    protected String id;
    protected Integer index;
    protected Boolean visible;
    protected String title;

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
}
