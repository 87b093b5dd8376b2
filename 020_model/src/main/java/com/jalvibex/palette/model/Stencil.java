/*
 * Holds the definition of one palette stencil: descriptive strings, ordering indexes, optional
 * flags, string sets for groups, property packages and roles, a map of its Property objects keyed
 * by property id, and a list of layouts. Every collection starts null and is created on its first
 * add call, so a getter can return null until something is added or set. Setters and getters pass
 * collection references through without copying. A caller that keeps a set it handed in, or one it
 * got back, therefore shares that object with the stencil.
 */
package com.jalvibex.palette.model;

import com.jalvibex.palette.model.property.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Stencil {

    protected String id;
    protected String type;
    protected String title;
    protected String description;
    protected String presentationId;
    protected String icon;

    protected String bigIcon;

    /**
     * Null until addGroup or setGroups runs. addGroup creates a LinkedHashSet, so groups keep
     * first-insertion order and a repeated name is stored once.
     */
    protected Set<String> groups;

    protected String refId;
    protected String superId;

    protected String xmlTag;

    /**
     * Boxed integers, so an unset index stays null rather than 0, and unboxing it without a null
     * check throws NullPointerException.
     */
    protected Integer index;
    protected Integer shortcutMenuIndex;
    protected String defaultLaneId;

    protected String referenceLinkProperty;
    protected String behaviourType;
    protected String componentTag;
    /**
     * Boxed Booleans are null until set, and auto-unboxing a null one throws NullPointerException,
     * so read them with a null check.
     */
    protected Boolean mayBeRoot;
    protected Boolean hide;

    protected Set<String> propertyPackages;
    protected Set<String> hiddenPropertyPackages;

    protected Set<String> roles;
    protected Set<String> excludeRoles;

    /**
     * Created on the first addProperty or setProperties call as a LinkedCaseInsensitiveMap keyed
     * by each property's getId(). getProperties exposes only its values.
     */
    protected Map<String, Property> properties;
    protected List<Layout> layouts;
    protected String sourcePalette;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getPresentationId() {
        return presentationId;
    }

    public void setPresentationId(String presentationId) {
        this.presentationId = presentationId;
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

    public Set<String> getGroups() {
        return groups;
    }

    public void addGroup(String group) {
        if (groups == null) {
            groups = new LinkedHashSet<>();
        }
        groups.add(group);
    }

    /**
     * Stores the given set itself, so later addGroup calls add into that same object and it must
     * accept additions. Passing null returns the field to its unset state, and the next addGroup
     * creates a fresh set.
     */
    public void setGroups(Set<String> groups) {
        this.groups = groups;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getSuperId() {
        return superId;
    }

    public void setSuperId(String superId) {
        this.superId = superId;
    }

    public String getXmlTag() {
        return xmlTag;
    }

    public void setXmlTag(String xmlTag) {
        this.xmlTag = xmlTag;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getShortcutMenuIndex() {
        return shortcutMenuIndex;
    }

    public void setShortcutMenuIndex(Integer shortcutMenuIndex) {
        this.shortcutMenuIndex = shortcutMenuIndex;
    }

    public String getDefaultLaneId() {
        return defaultLaneId;
    }

    public void setDefaultLaneId(String defaultLaneId) {
        this.defaultLaneId = defaultLaneId;
    }

    public String getReferenceLinkProperty() {
        return referenceLinkProperty;
    }

    public void setReferenceLinkProperty(String referenceLinkProperty) {
        this.referenceLinkProperty = referenceLinkProperty;
    }

    public String getBehaviourType() {
        return behaviourType;
    }

    public void setBehaviourType(String behaviourType) {
        this.behaviourType = behaviourType;
    }

    public String getComponentTag() {
        return componentTag;
    }

    public void setComponentTag(String componentTag) {
        this.componentTag = componentTag;
    }

    public Boolean getMayBeRoot() {
        return mayBeRoot;
    }

    public void setMayBeRoot(Boolean mayBeRoot) {
        this.mayBeRoot = mayBeRoot;
    }

    public Boolean getHide() {
        return hide;
    }

    public void setHide(Boolean hide) {
        this.hide = hide;
    }

    public Set<String> getPropertyPackages() {
        return propertyPackages;
    }

    /**
     * Same lazy LinkedHashSet pattern as addGroup. addHiddenPropertyPackage keeps a separate set,
     * and nothing here stops one package name from appearing in both.
     */
    public void addPropertyPackage(String propertyPackage) {
        if (propertyPackages == null) {
            propertyPackages = new LinkedHashSet<>();
        }
        propertyPackages.add(propertyPackage);
    }

    public void setPropertyPackages(Set<String> propertyPackages) {
        this.propertyPackages = propertyPackages;
    }

    public Set<String> getHiddenPropertyPackages() {
        return hiddenPropertyPackages;
    }

    public void addHiddenPropertyPackage(String hiddenPropertyPackage) {
        if (hiddenPropertyPackages == null) {
            hiddenPropertyPackages = new LinkedHashSet<>();
        }
        hiddenPropertyPackages.add(hiddenPropertyPackage);
    }

    public void setHiddenPropertyPackages(Set<String> hiddenPropertyPackages) {
        this.hiddenPropertyPackages = hiddenPropertyPackages;
    }

    public Set<String> getRoles() {
        return roles;
    }

    /**
     * Roles and excludeRoles are independent sets filled the same lazy way. Nothing here checks
     * whether a role appears in both.
     */
    public void addRole(String role) {
        if (roles == null) {
            roles = new LinkedHashSet<>();
        }
        roles.add(role);
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    public Set<String> getExcludeRoles() {
        return excludeRoles;
    }

    public void addExcludeRole(String excludeRole) {
        if (excludeRoles == null) {
            excludeRoles = new LinkedHashSet<>();
        }
        excludeRoles.add(excludeRole);
    }

    public void setExcludeRoles(Set<String> excludeRoles) {
        this.excludeRoles = excludeRoles;
    }

    /**
     * Returns the map's live values view, not a copy. It reflects later adds and removals, and
     * removing through it removes the property from the stencil. The result is null only if no
     * property was ever added or set; after setProperties(null) it is an empty collection.
     */
    public Collection<Property> getProperties() {
        if (properties != null) {
            return properties.values();
        }
        return null;
    }

    /**
     * Keys by property.getId(), so the property must be non-null or a NullPointerException
     * follows. A second property whose id the map treats as equal replaces the first. For example,
     * adding two properties with id name leaves one entry, holding the later object.
     */
    public void addProperty(Property property) {
        if (properties == null) {
            properties = new LinkedCaseInsensitiveMap<>();
        }

        properties.put(property.getId(), property);
    }

    /**
     * Returns null both when no map exists yet and when the id has no entry.
     */
    public Property getProperty(String id) {
        if (properties != null) {
            return properties.get(id);
        }
        return null;
    }

    /**
     * Precondition: the map must already exist, which means addProperty or setProperties has run
     * at least once, because properties is dereferenced without a null check.
     */
    public void removeProperty(String id) {
        properties.remove(id);
    }

    /**
     * Clears and refills the existing map rather than replacing it, so a values view obtained
     * earlier from getProperties now shows the new contents. Each element goes through
     * addProperty, so the same id and null rules apply.
     */
    public void setProperties(Collection<Property> properties) {
        if (this.properties == null) {
            this.properties = new LinkedCaseInsensitiveMap<>();
        } else {
            this.properties.clear();
        }

        if (properties != null) {
            for (Property property : properties) {
                addProperty(property);
            }
        }
    }

    /**
     * Returns the internal list, or null if no layout was added or set. addLayout appends in call
     * order and keeps duplicates.
     */
    public List<Layout> getLayouts() {
        return layouts;
    }

    public void addLayout(Layout layout) {
        if (layouts == null) {
            layouts = new ArrayList<>();
        }
        layouts.add(layout);
    }

    public void setLayouts(List<Layout> layouts) {
        this.layouts = layouts;
    }

    public String getSourcePalette() {
        return sourcePalette;
    }

    public void setSourcePalette(String sourcePalette) {
        this.sourcePalette = sourcePalette;
    }

    @Override
    public String toString() {
        // Shows only the id. For example, id task prints as Stencil[task], and a null id prints as
        // Stencil[null].
        return "Stencil[" + getId() + "]";
    }
}
