/*
 * Holds one palette: scalar metadata; keyed collections of presentations, property packages,
 * stencils, groups, section categories, tabs and quick menus; rules and favorites; and the removal
 * and addition lists a patch carries. Each keyed collection is a LinkedCaseInsensitiveMap. Add
 * methods put an element under a key taken from the element, replacing any entry with that key;
 * set methods clear the map and re-add through the add method. getStencilProperty and
 * getStencilProperties resolve a stencil's effective properties from its own list plus the
 * property packages it names. Optional collections are created by their add methods on first use.
 */
package com.jalvibex.palette.model;

import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.rule.Rules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PaletteModel {

    protected String id;
    protected String superId;
    protected String title;
    protected String category;
    protected String description;
    protected String scopeType;
    protected Boolean template;
    protected Set<String> resourceBundles;
    protected List<String> patchPalettes;

    /**
     * The keyed maps start empty and no method here sets them to null, so merge loops iterate them
     * without checks.
     */
    protected Map<String, Presentation> presentations = new LinkedCaseInsensitiveMap<>();
    protected Map<String, PropertyPackage> propertyPackages = new LinkedCaseInsensitiveMap<>();
    protected Map<String, Stencil> stencils = new LinkedCaseInsensitiveMap<>();
    protected Map<String, Group> groups = new LinkedCaseInsensitiveMap<>();
    protected Map<String, Category> sectionCategories = new LinkedCaseInsensitiveMap<>();
    protected Map<String, Tab> tabCategories = new LinkedCaseInsensitiveMap<>();
    protected Map<String, QuickMenu> quickMenus = new LinkedCaseInsensitiveMap<>();

    protected Rules rules;
    /**
     * Unlike the keyed maps, this and the three fields below stay null until set or first added
     * to, which is why callers check for null.
     */
    protected Collection<String> favoritePaletteItems;

    /**
     * Stencil ids to delete when this model is applied by PaletteExtensionServiceImpl, as a patch
     * or as the base in the template variant.
     */
    protected Set<String> removeStencils;
    /**
     * Maps a stencil id to the ids of property packages to attach to that stencil.
     */
    protected Map<String, Set<String>> additionalPropertyPackages;
    /**
     * Maps a stencil id to extra properties for it; each value is a list, so order and repeats are
     * kept.
     */
    protected Map<String, List<Property>> additionalProperties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSuperId() {
        return superId;
    }

    public void setSuperId(String superId) {
        this.superId = superId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public Boolean getTemplate() {
        return template;
    }

    public void setTemplate(Boolean template) {
        this.template = template;
    }

    public Set<String> getResourceBundles() {
        return resourceBundles;
    }

    public void addResourceBundle(String resourceBundle) {
        if (resourceBundles == null) {
            // Created on first add as an insertion-ordered set, so a repeated bundle is ignored.
            resourceBundles = new java.util.LinkedHashSet<>();
        }
        resourceBundles.add(resourceBundle);
    }

    public void setResourceBundles(Set<String> resourceBundles) {
        this.resourceBundles = resourceBundles;
    }

    public List<String> getPatchPalettes() {
        return patchPalettes;
    }

    public void setPatchPalettes(List<String> patchPalettes) {
        this.patchPalettes = patchPalettes;
    }
    
    public void addPresentation(Presentation presentation) {
        // Putting by id replaces any presentation with the same key; extendPalette relies on this
        // to let a patch's presentation win.
        presentations.put(presentation.getId(), presentation);
    }
    
    public Presentation getPresentation(String id) {
        return presentations.get(id);
    }
    
    public Collection<Presentation> getPresentations() {
        // Returns the map's values view, which is backed by the map, so later adds and removes
        // show through it.
        return presentations.values();
    }
    
    public void setPresentations(Collection<Presentation> presentations) {
        // Clears first, so passing null or an empty collection leaves no presentations; the other
        // collection setters below do the same.
        this.presentations.clear();
        if (presentations != null) {
            for (Presentation presentation : presentations) {
                addPresentation(presentation);
            }
        }
    }

    public Collection<PropertyPackage> getPropertyPackages() {
        return propertyPackages.values();
    }

    public PropertyPackage getPropertyPackage(String propertyPackageId) {
        return propertyPackages.get(propertyPackageId);
    }

    public void addPropertyPackage(PropertyPackage propertyPackage) {
        // Keyed by the package's name, which is the id that stencils list and getPropertyPackage
        // looks up.
        propertyPackages.put(propertyPackage.getName(), propertyPackage);
    }

    public void setPropertyPackages(Collection<PropertyPackage> propertyPackages) {
        this.propertyPackages.clear();
        if (propertyPackages != null) {
            for (PropertyPackage propertyPackage : propertyPackages) {
                addPropertyPackage(propertyPackage);
            }
        }
    }

    public Collection<Stencil> getStencils() {
        return stencils.values();
    }

    public Stencil getStencil(String stencilId) {
        return stencils.get(stencilId);
    }

    /**
     * The stencil's own property takes priority. Otherwise every named package is scanned and the
     * last one that holds the id wins, because the loop does not stop at a match: with packages
     * [A, B] both defining "name", B's is returned. Returns null when nothing matches.
     */
    public Property getStencilProperty(Stencil stencil, String propertyId) {
        if (stencil.getProperties() != null) {
            Property stencilProperty = stencil.getProperty(propertyId);
            if (stencilProperty != null) {
                return stencilProperty;
            }
        }

        Property property = null;
        if (stencil.getPropertyPackages() != null) {
            for (String propertyPackage : stencil.getPropertyPackages()) {
                PropertyPackage palettePropertyPackage = getPropertyPackage(propertyPackage);
                if (palettePropertyPackage != null) {
                    Property packageProperty = palettePropertyPackage.getProperty(propertyId);
                    if (packageProperty != null) {
                        property = packageProperty;
                    }
                }
            }
        }
        return property;
    }
    
    public Map<String, Property> getStencilProperties(Stencil stencil) {
        // Builds a fresh map: package properties go in first, in package order, then the stencil's
        // own. So own properties override package ones, and a later package overrides an earlier
        // one for the same id.
        Map<String, Property> properties = new LinkedCaseInsensitiveMap<>();
        
        if (stencil.getPropertyPackages() != null) {
            for (String propertyPackage : stencil.getPropertyPackages()) {
                PropertyPackage palettePropertyPackage = getPropertyPackage(propertyPackage);
                if (palettePropertyPackage != null) {
                    for (Property property : palettePropertyPackage.getProperties()) {
                        properties.put(property.getId(), property);
                    }
                }
            }
        }
        
        if (stencil.getProperties() != null) {
            for (Property property : stencil.getProperties()) {
                properties.put(property.getId(), property);
            }
        }
        return properties;
    }

    public void addStencil(Stencil stencil) {
        // Replaces any stencil stored under the same id.
        stencils.put(stencil.getId(), stencil);
    }

    public void removeStencil(String stencilId) {
        // Also removes the id from favoritePaletteItems when that collection exists.
        stencils.remove(stencilId);
        
        if (favoritePaletteItems != null) {
            favoritePaletteItems.remove(stencilId);
        }
    }

    public void setStencils(Collection<Stencil> stencils) {
        this.stencils.clear();
        if (stencils != null) {
            for (Stencil stencil : stencils) {
                addStencil(stencil);
            }
        }
    }

    public Collection<Group> getGroups() {
        return groups.values();
    }

    public void addGroup(Group group) {
        groups.put(group.getId(), group);
    }
    
    public Group getGroup(String groupId) {
        return groups.get(groupId);
    }
    
    public void setGroups(Collection<Group> groups) {
        this.groups.clear();
        if (groups != null) {
            for (Group group : groups) {
                addGroup(group);
            }
        }
    }

    public Collection<Category> getSectionCategories() {
        return sectionCategories.values();
    }

    public void addSectionCategory(Category category) {
        sectionCategories.put(category.getId(), category);
    }

    public Category getSectionCategory(String categoryId) {
        return sectionCategories.get(categoryId);
    }
    
    public void setSectionCategories(Collection<Category> sectionCategories) {
        this.sectionCategories.clear();
        if (sectionCategories != null) {
            for (Category category : sectionCategories) {
                addSectionCategory(category);
            }
        }
    }

    public Collection<Tab> getTabCategories() {
        return tabCategories.values();
    }

    public void addTab(Tab tab) {
        tabCategories.put(tab.getId(), tab);
    }

    public Tab getTab(String tabId) {
        return tabCategories.get(tabId);
    }

    public void setTabCategories(Collection<Tab> tabCategories) {
        this.tabCategories.clear();
        if (tabCategories != null) {
            for (Tab tab : tabCategories) {
                addTab(tab);
            }
        }
    }

    public Collection<QuickMenu> getQuickMenus() {
        return quickMenus.values();
    }

    public void addQuickMenu(QuickMenu quickMenu) {
        // Keyed by element type, not id, so getQuickMenu takes an element type.
        quickMenus.put(quickMenu.getElementType(), quickMenu);
    }

    public QuickMenu getQuickMenu(String quickMenu) {
        return quickMenus.get(quickMenu);
    }
    
    public void setQuickMenus(Collection<QuickMenu> quickMenus) {
        this.quickMenus.clear();
        if (quickMenus != null) {
            for (QuickMenu quickMenu : quickMenus) {
                addQuickMenu(quickMenu);
            }
        }
    }

    public Rules getRules() {
        return rules;
    }

    public void setRules(Rules rules) {
        this.rules = rules;
    }

    public Collection<String> getFavoritePaletteItems() {
        return favoritePaletteItems;
    }

    public void setFavoritePaletteItems(Collection<String> favoritePaletteItems) {
        this.favoritePaletteItems = favoritePaletteItems;
    }

    public void addFavoritePaletteItem(String favoritePaletteItem) {
        if (favoritePaletteItems == null) {
            // Created as an insertion-ordered set; a collection installed through the setter keeps
            // its own rules on duplicates.
            favoritePaletteItems = new LinkedHashSet<>();
        }
        favoritePaletteItems.add(favoritePaletteItem);
    }

    public Set<String> getRemoveStencils() {
        // Returns the field itself, so callers see and can change this model's set.
        return removeStencils;
    }

    public void setRemoveStencils(Set<String> removeStencils) {
        this.removeStencils = removeStencils;
    }

    public Map<String, Set<String>> getAdditionalPropertyPackages() {
        return additionalPropertyPackages;
    }

    public void addAdditionalPropertyPackage(String stencilId, String additionalPropertyPackageId) {
        // Creates the map, and then the per-stencil HashSet, on demand; the same package id added
        // twice for one stencil is kept once.
        if (additionalPropertyPackages == null) {
            additionalPropertyPackages = new HashMap<>();
        }
        if (!additionalPropertyPackages.containsKey(stencilId)) {
            additionalPropertyPackages.put(stencilId, new HashSet<>());
        }
        additionalPropertyPackages.get(stencilId).add(additionalPropertyPackageId);
    }

    public void setAdditionalPropertyPackages(Map<String, Set<String>> additionalPropertyPackages) {
        this.additionalPropertyPackages = additionalPropertyPackages;
    }

    public Map<String, List<Property>> getAdditionalProperties() {
        return additionalProperties;
    }

    public void addAdditionalProperty(String stencilId, Property property) {
        // Like addAdditionalPropertyPackage, but each stencil's entry is an ArrayList, so the same
        // property added twice appears twice, in order.
        if (additionalProperties == null) {
            additionalProperties = new HashMap<>();
        }
        if (!additionalProperties.containsKey(stencilId)) {
            additionalProperties.put(stencilId, new ArrayList<>());
        }
        additionalProperties.get(stencilId).add(property);
    }

    public void setAdditionalProperties(Map<String, List<Property>> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    @Override
    public String toString() {
        // Only the id appears in the text form, e.g. "PaletteModel[x]" for id x.
        return "PaletteModel[" + getId() + "]";
    }
}
