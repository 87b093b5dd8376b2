/*
 * Builds a new palette model by layering other models onto a metadata clone of a base:
 * createPaletteModel calls extendPalette for the template (if any) and the base, then
 * extendPaletteModel for the patches. extendPalette merges one model into a target in a fixed
 * order, property packages before stencils, so that mergeProperties and
 * findPropertyInPropertyPackages can resolve properties from packages already copied into the
 * target. All cloning and partial updates go through the PaletteMapper held in paletteMapper. The
 * target model is changed in place and is the one returned.
 */
package com.jalvibex.palette.model;

import com.jalvibex.palette.model.mapper.PaletteMapper;
import com.jalvibex.palette.model.property.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.mapstruct.factory.Mappers;

public class PaletteExtensionServiceImpl implements PaletteExtensionService {
    
    /**
     * Mappers.getMapper returns the MapStruct-generated implementation of PaletteMapper;
     * setPaletteMapper can replace it.
     */
    protected PaletteMapper paletteMapper = Mappers.getMapper(PaletteMapper.class);
    
    /**
     * Layering order sets precedence: the template goes first and the base second, so base groups,
     * tabs, stencils and the rest update or replace the template's. Patches come next. Last, the
     * base's removeStencils, additionalPropertyPackages and additionalProperties run again, so the
     * base's own operations win over anything a patch added. For example, if a patch defines
     * stencil X that the base removes, the loop below deletes X again.
     */
    @Override
    public PaletteModel createPaletteModel(PaletteModel templatePaletteModel, PaletteModel basePaletteModel, Collection<PaletteModel> patchPaletteModels) {
        // shallow clone the base palette model
        PaletteModel newPaletteModel = paletteMapper.clonePaletteMetadataOnly(basePaletteModel);
        
        extendPalette(newPaletteModel, templatePaletteModel);
        extendPalette(newPaletteModel, basePaletteModel);
        
        // the rules are part of the template, in case there are none on the base palette
        if (basePaletteModel.getRules() != null) {
            newPaletteModel.setRules(basePaletteModel.getRules());
        } else {
            // Template rules are used only when the base has none; patches do not change rules,
            // because extendPalette and extendPaletteModel never touch them.
            newPaletteModel.setRules(templatePaletteModel.getRules());
        }
        
        // extend palette
        extendPaletteModel(newPaletteModel, patchPaletteModels);
        
        // apply the base palette operations again on top of the extended model
        if (basePaletteModel.getRemoveStencils() != null) {
            for (String removeStencil : basePaletteModel.getRemoveStencils()) {
                // Besides the stencil entry, this also drops the id from the new model's
                // favoritePaletteItems.
                newPaletteModel.removeStencil(removeStencil);
            }
        }

        if (basePaletteModel.getAdditionalPropertyPackages() != null) {
            for (String stencilId : basePaletteModel.getAdditionalPropertyPackages().keySet()) {
                // Stencil ids that have no stencil after patching, for example one deleted by the
                // loop above, are skipped.
                Stencil stencil = newPaletteModel.getStencil(stencilId);
                if (stencil != null) {
                    Set<String> propertyPackageIds = basePaletteModel.getAdditionalPropertyPackages().get(stencilId);
                    for (String propertyPackageId : propertyPackageIds) {
                        // The package id is attached even when the base model has no package with
                        // that id; only when it has one are that package's properties merged into
                        // the stencil.
                        stencil.addPropertyPackage(propertyPackageId);

                        PropertyPackage propertyPackage = basePaletteModel.getPropertyPackage(propertyPackageId);
                        if (propertyPackage != null) {
                            // Package lookups inside mergeProperties use the base model passed
                            // here, not the new model.
                            mergeProperties(basePaletteModel, stencil, propertyPackage.getProperties());
                        }
                    }
                }
            }
        }

        if (basePaletteModel.getAdditionalProperties() != null) {
            for (String stencilId : basePaletteModel.getAdditionalProperties().keySet()) {
                Stencil stencil = newPaletteModel.getStencil(stencilId);
                if (stencil != null) {
                    List<Property> additionalProperties = basePaletteModel.getAdditionalProperties().get(stencilId);
                    // Here mergeProperties partially updates a property the stencil already has,
                    // whereas extendPaletteModel swaps a same-id property out whole.
                    mergeProperties(basePaletteModel, stencil, additionalProperties);
                }
            }
        }
        
        // The returned model has no superId, whatever the metadata clone took from the base.
        newPaletteModel.setSuperId(null);
        
        return newPaletteModel;
    }
    
    /**
     * Without a template only the base and the patches are layered, and the base's removal and
     * addition lists are not applied to stencils. Instead they are copied onto the result, where
     * they remain as pending lists on the returned model.
     */
    @Override
    public PaletteModel createPaletteModel(PaletteModel basePaletteModel, Collection<PaletteModel> patchPaletteModels) {
        // shallow clone the base palette model metadata
        PaletteModel newPaletteModel = paletteMapper.clonePaletteMetadataOnly(basePaletteModel);
        
        extendPalette(newPaletteModel, basePaletteModel);
        
        // Rules come only from the base, even when that is null.
        newPaletteModel.setRules(basePaletteModel.getRules());
        
        // extend palette
        extendPaletteModel(newPaletteModel, patchPaletteModels);

        if (basePaletteModel.getRemoveStencils() != null) {
            // A fresh LinkedHashSet keeps the base's order; the HashMap copies below are one level
            // deep, so their inner sets and lists are the base's own objects.
            newPaletteModel.setRemoveStencils(new LinkedHashSet<>(basePaletteModel.getRemoveStencils()));
        }
        if (basePaletteModel.getAdditionalPropertyPackages() != null) {
            // This replaces the map that extendPalette filled from the base and from every patch
            // through addAdditionalPropertyPackage, so only the base's entries stay on the result.
            // The same holds for additionalProperties below. The patches' entries were already
            // applied to stencils by extendPaletteModel.
            newPaletteModel.setAdditionalPropertyPackages(new HashMap<>(basePaletteModel.getAdditionalPropertyPackages()));
        }
        if (basePaletteModel.getAdditionalProperties() != null) {
            newPaletteModel.setAdditionalProperties(new HashMap<>(basePaletteModel.getAdditionalProperties()));
        }
        
        return newPaletteModel;
    }
    
    /**
     * Merges every patch in the collection's iteration order while collecting each patch's removal
     * and addition lists, and applies those lists only after all merges. So a stencil removed by
     * any patch stays removed: if patch 1 removes X and patch 2 defines X, X is still gone.
     * Package ids are then attached and properties set, both only on stencils that survived
     * removal.
     */
    protected void extendPaletteModel(PaletteModel basePaletteModel, Collection<PaletteModel> patchPaletteModels) {
        
        // A set, so an id that several patches remove is removed once.
        Set<String> stencilsToRemove = new HashSet<>();
        List<Map<String, Set<String>>> additionalPropertyPackages = new ArrayList<>();
        List<Map<String, List<Property>>> additionalProperties = new ArrayList<>();
        
        for (PaletteModel patchPaletteModel : patchPaletteModels) {
            extendPalette(basePaletteModel, patchPaletteModel);
            
            if (patchPaletteModel.getRemoveStencils() != null) {
                stencilsToRemove.addAll(patchPaletteModel.getRemoveStencils());
            }
            if (patchPaletteModel.getAdditionalPropertyPackages() != null) {
                additionalPropertyPackages.add(patchPaletteModel.getAdditionalPropertyPackages());
            }
            if (patchPaletteModel.getAdditionalProperties() != null) {
                additionalProperties.add(patchPaletteModel.getAdditionalProperties());
            }
        }
        
        // remove stencils
        for (String stencilToRemove : stencilsToRemove) {
            basePaletteModel.removeStencil(stencilToRemove);
        }
        
        for (Map<String, Set<String>> additionalPropertyPackage : additionalPropertyPackages) {
            for (String stencilId : additionalPropertyPackage.keySet()) {
                Stencil stencil = basePaletteModel.getStencil(stencilId);
                if (stencil != null) {
                    // Only the package ids are attached here; their properties are not merged,
                    // unlike the base pass in the three-argument createPaletteModel.
                    additionalPropertyPackage.get(stencilId).forEach(stencil::addPropertyPackage);
                }
            }
        }
        
        for (Map<String, List<Property>> additionalPropertyMap : additionalProperties) {
            for (String stencilId : additionalPropertyMap.keySet()) {
                Stencil stencil = basePaletteModel.getStencil(stencilId);
                if (stencil != null) {
                    List<Property> properties = additionalPropertyMap.get(stencilId);
                    for (Property property : properties) {
                        // A same-id property is removed and the patch's own Property instance is
                        // added without going through the mapper, so it replaces rather than
                        // updates. If patches 1 and 2 both give "name" for stencil S, S ends with
                        // patch 2's object.
                        if (stencil.getProperty(property.getId()) != null) {
                            stencil.removeProperty(property.getId());
                        }
                        
                        stencil.addProperty(property);
                    }
                }
            }
        }
    }
    
    /**
     * Merges one patch into the target in place. Presentations and property packages are cloned
     * and put by key, replacing any existing entry. Groups, section categories, tabs and quick
     * menus are cloned when their key is new, or partially updated by the mapper when it exists.
     * Resource bundles, favorites and the additional lists are appended. Stencils come last
     * because their merge reads property packages from the target.
     */
    protected void extendPalette(PaletteModel basePaletteModel, PaletteModel patchPaletteModel) {
        
        // we first clone the presentations, they are replaced rather than merged
        for (Presentation presentation : patchPaletteModel.getPresentations()) {
            basePaletteModel.addPresentation(paletteMapper.clonePresentation(presentation));
        }
        
        // we also first clone the property packages, then we can simply get from the base property packages when extending stencils
        for (PropertyPackage propertyPackage : patchPaletteModel.getPropertyPackages()) {
            basePaletteModel.addPropertyPackage(paletteMapper.clonePropertyPackage(propertyPackage));
        }
        
        for (Group extensionGroup : patchPaletteModel.getGroups()) {
            // Whether the id is already in the target decides between adding a clone and updating
            // in place; categories, tabs and quick menus below follow the same pattern.
            Group baseGroup = basePaletteModel.getGroup(extensionGroup.getId());
            
            if (baseGroup == null) { // add the group
                basePaletteModel.addGroup(paletteMapper.cloneGroup(extensionGroup));
               
            } else { // update the group
                paletteMapper.updateGroup(baseGroup, extensionGroup);
            }
        }

        for (Category extensionCategory : patchPaletteModel.getSectionCategories()) {
            Category baseCategory = basePaletteModel.getSectionCategory(extensionCategory.getId());
            
            if (baseCategory == null) { // add the baseCategory
                basePaletteModel.addSectionCategory(paletteMapper.cloneCategory(extensionCategory));
               
            } else { // update the baseCategory
                paletteMapper.updateCategory(baseCategory, extensionCategory);
            }
        }

        for (Tab extensionTab : patchPaletteModel.getTabCategories()) {
            Tab baseTab = basePaletteModel.getTab(extensionTab.getId());

            if (baseTab == null) { // add the tab
                basePaletteModel.addTab(paletteMapper.cloneTab(extensionTab));
                
            } else { // update the tab
                paletteMapper.updateTab(baseTab, extensionTab);
            }
        }
        
        for (QuickMenu quickMenu : patchPaletteModel.getQuickMenus()) {
            // Quick menus are matched by element type rather than id, as PaletteModel.addQuickMenu
            // keys them.
            QuickMenu baseQuickMenu = basePaletteModel.getQuickMenu(quickMenu.getElementType());

            if (baseQuickMenu == null) { // add the quick menu
                basePaletteModel.addQuickMenu(paletteMapper.cloneQuickMenu(quickMenu));
                
            } else { // update the quickmenu
                paletteMapper.updateQuickMenu(baseQuickMenu, quickMenu);
            }
        }

        if (patchPaletteModel.getResourceBundles() != null) {
            for (String resourceBundle : patchPaletteModel.getResourceBundles()) {
                // Bundles are kept in a Set, so one listed by several models appears once.
                basePaletteModel.addResourceBundle(resourceBundle);
            }
        }

        if (patchPaletteModel.getFavoritePaletteItems() != null) {
            for (String favoritePaletteItem : patchPaletteModel.getFavoritePaletteItems()) {
                basePaletteModel.addFavoritePaletteItem(favoritePaletteItem);
            }
        }

        if (patchPaletteModel.getAdditionalPropertyPackages() != null) {
            for (String stencilId : patchPaletteModel.getAdditionalPropertyPackages().keySet()) {
                Set<String> propertyPackageIds = patchPaletteModel.getAdditionalPropertyPackages().get(stencilId);
                if (propertyPackageIds != null) {
                    for (String propertyPackageId : propertyPackageIds) {
                        // These are only recorded on the target as pending lists;
                        // extendPaletteModel and createPaletteModel apply them to stencils
                        // separately. A stencil id mapped to null is skipped.
                        basePaletteModel.addAdditionalPropertyPackage(stencilId, propertyPackageId);
                    }
                }
            }
        }

        if (patchPaletteModel.getAdditionalProperties() != null) {
            for (String stencilId : patchPaletteModel.getAdditionalProperties().keySet()) {
                List<Property> properties = patchPaletteModel.getAdditionalProperties().get(stencilId);
                if (properties != null) {
                    for (Property property : properties) {
                        basePaletteModel.addAdditionalProperty(stencilId, property);
                    }
                }
            }
        }

        // finally process the stencils
        for (Stencil extensionStencil : patchPaletteModel.getStencils()) {
            // A superId on the extension stencil takes precedence over its refId when choosing
            // which target stencil it extends.
            Stencil baseStencil = findBaseStencil(extensionStencil, basePaletteModel);

            if (baseStencil != null) { // base stencil found, so do a partial update of a clone of it
                // shallow clone the base stencil
                Stencil baseStencilClone = paletteMapper.cloneStencil(baseStencil);
                // Copies the extension's non-property attributes onto the clone; properties are
                // left for mergeProperties further down.
                paletteMapper.updateStencilIgnoringProperties(baseStencilClone, extensionStencil);
                // Icons are not inherited from the base: an empty or null extension icon clears
                // the clone's icon. For example, an icon of "" becomes null whatever the base had.
                // bigIcon below works the same way.
                if (StringUtils.isNotEmpty(extensionStencil.getIcon())) {
                    baseStencilClone.setIcon(extensionStencil.getIcon());
                } else {
                    baseStencilClone.setIcon(null);
                }

                if (StringUtils.isNotEmpty(extensionStencil.getBigIcon())) {
                    baseStencilClone.setBigIcon(extensionStencil.getBigIcon());
                } else {
                    baseStencilClone.setBigIcon(null);
                }

                Set<String> extensionStencilPropertyPackages = extensionStencil.getPropertyPackages();
                if (extensionStencilPropertyPackages != null) {
                    Set<String> baseStencilClonePropertyPackages = baseStencilClone.getPropertyPackages();
                    // The clone gets a set here if it has none, and the extension's package ids
                    // are then unioned in. A null extension set leaves the clone's packages
                    // untouched.
                    if (baseStencilClonePropertyPackages == null) {
                        baseStencilClonePropertyPackages = new HashSet<>();
                        baseStencilClone.setPropertyPackages(baseStencilClonePropertyPackages);
                    }
                    baseStencilClonePropertyPackages.addAll(extensionStencilPropertyPackages);
                }

                Collection<Property> extensionStencilProperties = extensionStencil.getProperties();
                if (extensionStencilProperties != null) {
                    // This runs after the package union, so a property defined only in a package
                    // the extension just added is found and used as the starting point.
                    mergeProperties(basePaletteModel, baseStencilClone, extensionStencilProperties);
                }

                // The clone records the id of the patch that produced it, then replaces the target
                // entry with the same stencil id.
                baseStencilClone.setSourcePalette(patchPaletteModel.getId());
                basePaletteModel.addStencil(baseStencilClone);

            } else { // no base stencil found, so add the extension stencil

                // Used when the extension has no superId or refId, or names a stencil the target
                // lacks; the extension is then added as a clone.
                Stencil clonedStencil = paletteMapper.cloneStencil(extensionStencil);
                clonedStencil.setSourcePalette(patchPaletteModel.getId());
                basePaletteModel.addStencil(clonedStencil);
            }
        }
    }

    /**
     * For each incoming property: if the stencil already has that id, the existing property is
     * partially updated in place. Otherwise a definition from one of the stencil's packages is
     * cloned and overlaid with the incoming values; failing that, the incoming property itself is
     * cloned. Packages are looked up in the given model, so they must already be registered there.
     */
    protected void mergeProperties(PaletteModel basePaletteModel, Stencil stencil, Collection<Property> properties) {
        for (Property property : properties) {
            String propertyId = property.getId();

            Property baseProperty = stencil.getProperty(propertyId);
            if (baseProperty != null) {
                // property already exists on the stencil, so just do a partial update of the base property
                paletteMapper.updateProperty(baseProperty, property);

            } else {
                // in case stencil is referencing property packages, search if there is a property definition there
                Property propertyPackageProperty = findPropertyInPropertyPackages(propertyId, stencil.getPropertyPackages(), basePaletteModel);

                Property propertyToAdd;
                // For example, a stencil with packages [A, B] receiving a "name" property it lacks
                // starts from A's "name" definition if A has one, otherwise from B's.
                if (propertyPackageProperty != null) { // found a property package property, so we must do a semi-clone
                    propertyToAdd = paletteMapper.cloneProperty(propertyPackageProperty);
                    paletteMapper.updateProperty(propertyToAdd, property);
                    
                } else {
                    propertyToAdd = paletteMapper.cloneProperty(property);
                }

                stencil.addProperty(propertyToAdd);
            }
        }
    }

    /**
     * Scans package ids in the collection's iteration order and returns the first match. Ids with
     * no package in the model are skipped. A null id collection or no match gives null.
     */
    protected Property findPropertyInPropertyPackages(String propertyId, Collection<String> propertyPackages, PaletteModel paletteModel) {
        if (propertyPackages != null) {
            for (String propertyPackageId : propertyPackages) {
                PropertyPackage propertyPackage = paletteModel.getPropertyPackage(propertyPackageId);
                if (propertyPackage != null) {
                    Property property = propertyPackage.getProperty(propertyId);
                    if (property != null) {
                        return property;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * A superId, when set, wins over refId; when both are null, getStencil is called with null.
     */
    protected Stencil findBaseStencil(Stencil stencil, PaletteModel paletteModel) {
        String superStencilId = stencil.getSuperId();
        if (superStencilId != null) {
            return paletteModel.getStencil(superStencilId);
        } else {
            return paletteModel.getStencil(stencil.getRefId());
        }
    }

    public PaletteMapper getPaletteMapper() {
        return paletteMapper;
    }

    public void setPaletteMapper(PaletteMapper paletteMapper) {
        this.paletteMapper = paletteMapper;
    }
}
