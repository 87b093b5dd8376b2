/*
 * Plain bean for a presentation: the id that stencils refer to and two icon paths, stored as given
 * without checks.
 */
package com.jalvibex.palette.model;

/**
 * Icon paths shared by the stencils that name this presentation id.
 */
public class Presentation {

    /**
     * Key by which the palette model finds this presentation through getPresentation.
     */
    protected String id;
    protected String icon;
    protected String bigIcon;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getBigIcon() {
        return bigIcon;
    }

    public void setBigIcon(String bigIcon) {
        this.bigIcon = bigIcon;
    }
}
