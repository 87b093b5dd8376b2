/*
 * Holds morphing options for a rule: a set of base morph names, a shortcut menu group index and
 * two flags.
 */
package com.jalvibex.palette.model.rule;

import java.util.Set;

public class MorphingRule extends BaseRule {

    /**
     * A Set keeps each name once; the field stays null until setBaseMorphs stores the given set
     * reference.
     */
    protected Set<String> baseMorphs;
    /**
     * All three option fields are boxed, so null marks an option left unset, separate from 0 or
     * false.
     */
    protected Integer shortcutMenuGroupIndex;
    protected Boolean preserveBounds;
    protected Boolean showInShapeMenu;

    public Set<String> getBaseMorphs() {
        return baseMorphs;
    }

    public void setBaseMorphs(Set<String> baseMorphs) {
        this.baseMorphs = baseMorphs;
    }

    public Integer getShortcutMenuGroupIndex() {
        return shortcutMenuGroupIndex;
    }

    public void setShortcutMenuGroupIndex(Integer shortcutMenuGroupIndex) {
        this.shortcutMenuGroupIndex = shortcutMenuGroupIndex;
    }

    public Boolean getPreserveBounds() {
        return preserveBounds;
    }

    public void setPreserveBounds(Boolean preserveBounds) {
        this.preserveBounds = preserveBounds;
    }

    public Boolean getShowInShapeMenu() {
        return showInShapeMenu;
    }

    public void setShowInShapeMenu(Boolean showInShapeMenu) {
        this.showInShapeMenu = showInShapeMenu;
    }
}
