/*
 * Plain mutable holder for a component presentation: an id plus three path strings for a small
 * palette icon, a big palette icon and an editor view, each read and written through a
 * getter/setter pair with no checks.
 */
package com.jalvibex.palette.converter.xml;

public class ComponentPresentation {

    /**
     * Fields are protected, so subclasses can read and set them directly without going through the
     * accessors.
     */
    protected String id;
    protected String paletteIconPath;
    protected String paletteBigIconPath;
    protected String editorViewPath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPaletteIconPath() {
        return paletteIconPath;
    }

    public void setPaletteIconPath(String paletteIconPath) {
        this.paletteIconPath = paletteIconPath;
    }

    public String getPaletteBigIconPath() {
        return paletteBigIconPath;
    }

    public void setPaletteBigIconPath(String paletteBigIconPath) {
        this.paletteBigIconPath = paletteBigIconPath;
    }

    public String getEditorViewPath() {
        return editorViewPath;
    }

    public void setEditorViewPath(String editorViewPath) {
        this.editorViewPath = editorViewPath;
    }
}
