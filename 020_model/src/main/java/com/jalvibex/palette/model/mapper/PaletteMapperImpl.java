/*
 * Copies palette model objects in two ways. The clone methods build a new object and copy each
 * listed field from the source. The update methods merge a source object into an existing target
 * and skip every scalar source field that is null. Property trees are copied deeply: cloneProperty
 * sends its complex items back through cloneProperties and its items through cloneItems, which
 * calls cloneItem for each element. Other lists and maps are copied into a new ArrayList or
 * LinkedHashMap that still holds the source's element objects, and sets pass through cloneSet.
 * Update methods take the target first and the source second, and refill a target collection in
 * place when the target already has one.
 */
package com.jalvibex.palette.model.mapper;

import com.jalvibex.palette.model.Category;
import com.jalvibex.palette.model.Group;
import com.jalvibex.palette.model.Layout;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Presentation;
import com.jalvibex.palette.model.PropertyPackage;
import com.jalvibex.palette.model.QuickMenu;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.Tab;
import com.jalvibex.palette.model.property.BasePropertyValidationRule;
import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.property.TrackingItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has no fields, so each call works only on the objects passed to it and calls share no state.
 */
public class PaletteMapperImpl implements PaletteMapper {

  /**
   * Copies only id, superId, title, category, description, scopeType and template onto a new
   * PaletteModel. Any other state a model carries is left at whatever the no-argument constructor
   * gives it. A null model yields null.
   */
  @Override
  public PaletteModel clonePaletteMetadataOnly(PaletteModel paletteModel) {
    if ( paletteModel == null ) {
      return null;
    }

    PaletteModel paletteModel1 = new PaletteModel();

    paletteModel1.setId( paletteModel.getId() );
    paletteModel1.setSuperId( paletteModel.getSuperId() );
    paletteModel1.setTitle( paletteModel.getTitle() );
    paletteModel1.setCategory( paletteModel.getCategory() );
    paletteModel1.setDescription( paletteModel.getDescription() );
    paletteModel1.setScopeType( paletteModel.getScopeType() );
    paletteModel1.setTemplate( paletteModel.getTemplate() );

    return paletteModel1;
  }

  /**
   * Builds a copy of a stencil whose properties are cloned one by one through cloneProperties, so
   * the copy holds new Property objects. Scalar fields and the source palette are passed straight
   * to the setters. A null stencil yields null.
   */
  @Override
  public Stencil cloneStencil(Stencil stencil) {
    if ( stencil == null ) {
      return null;
    }

    Stencil stencil1 = new Stencil();

    stencil1.setId( stencil.getId() );
    stencil1.setType( stencil.getType() );
    stencil1.setTitle( stencil.getTitle() );
    stencil1.setDescription( stencil.getDescription() );
    stencil1.setPresentationId( stencil.getPresentationId() );
    stencil1.setIcon( stencil.getIcon() );
    stencil1.setBigIcon( stencil.getBigIcon() );
    // Each set-valued field goes through cloneSet, and its result is passed to the setter even
    // when it is null. The layouts list below is different: its setter is called only when the
    // source list is present.
    stencil1.setGroups( cloneSet( stencil.getGroups() ) );
    stencil1.setRefId( stencil.getRefId() );
    stencil1.setSuperId( stencil.getSuperId() );
    stencil1.setXmlTag( stencil.getXmlTag() );
    stencil1.setIndex( stencil.getIndex() );
    stencil1.setShortcutMenuIndex( stencil.getShortcutMenuIndex() );
    stencil1.setDefaultLaneId( stencil.getDefaultLaneId() );
    stencil1.setReferenceLinkProperty( stencil.getReferenceLinkProperty() );
    stencil1.setBehaviourType( stencil.getBehaviourType() );
    stencil1.setComponentTag( stencil.getComponentTag() );
    stencil1.setMayBeRoot( stencil.getMayBeRoot() );
    stencil1.setHide( stencil.getHide() );
    stencil1.setPropertyPackages( cloneSet( stencil.getPropertyPackages() ) );
    stencil1.setHiddenPropertyPackages( cloneSet( stencil.getHiddenPropertyPackages() ) );
    stencil1.setRoles( cloneSet( stencil.getRoles() ) );
    stencil1.setExcludeRoles( cloneSet( stencil.getExcludeRoles() ) );
    stencil1.setProperties( cloneProperties( stencil.getProperties() ) );
    // When the source has no layouts the setter is skipped, so the copy keeps whatever layouts
    // value a new Stencil starts with. Otherwise the new ArrayList holds the same Layout instances
    // as the source.
    List<Layout> list = stencil.getLayouts();
    if ( list != null ) {
      stencil1.setLayouts( new ArrayList<Layout>( list ) );
    }
    stencil1.setSourcePalette( stencil.getSourcePalette() );

    return stencil1;
  }

  /**
   * Merges stencil1 into stencil as a patch: a scalar is overwritten only where stencil1 holds a
   * non-null value, so a source carrying just a title changes only the title. Properties, property
   * packages, icon and big icon are never read from stencil1, so the target keeps its own values
   * for them.
   */
  @Override
  public void updateStencilIgnoringProperties(Stencil stencil, Stencil stencil1) {
    // A null source leaves the target untouched. For a non-null source the target must be
    // non-null, because its setters and getters are called directly.
    if ( stencil1 == null ) {
      return;
    }

    if ( stencil1.getId() != null ) {
      stencil.setId( stencil1.getId() );
    }
    if ( stencil1.getType() != null ) {
      stencil.setType( stencil1.getType() );
    }
    if ( stencil1.getTitle() != null ) {
      stencil.setTitle( stencil1.getTitle() );
    }
    if ( stencil1.getDescription() != null ) {
      stencil.setDescription( stencil1.getDescription() );
    }
    if ( stencil1.getPresentationId() != null ) {
      stencil.setPresentationId( stencil1.getPresentationId() );
    }
    // When the target already owns a groups set, that same set instance is cleared and refilled,
    // so code holding a reference to it sees the new groups. Only a null cloneSet result is
    // skipped. With target groups {a, b}, a non-null but empty result empties the target, while a
    // null result keeps {a, b}.
    if ( stencil.getGroups() != null ) {
      Set<String> set = cloneSet( stencil1.getGroups() );
      if ( set != null ) {
        stencil.getGroups().clear();
        stencil.getGroups().addAll( set );
      }
    }
    else {
      // When the target has no set yet, the cloneSet result is installed directly. A null result
      // leaves the target's groups as they were.
      Set<String> set1 = cloneSet( stencil1.getGroups() );
      if ( set1 != null ) {
        stencil.setGroups( set1 );
      }
    }
    if ( stencil1.getRefId() != null ) {
      stencil.setRefId( stencil1.getRefId() );
    }
    if ( stencil1.getSuperId() != null ) {
      stencil.setSuperId( stencil1.getSuperId() );
    }
    if ( stencil1.getXmlTag() != null ) {
      stencil.setXmlTag( stencil1.getXmlTag() );
    }
    if ( stencil1.getIndex() != null ) {
      stencil.setIndex( stencil1.getIndex() );
    }
    if ( stencil1.getShortcutMenuIndex() != null ) {
      stencil.setShortcutMenuIndex( stencil1.getShortcutMenuIndex() );
    }
    if ( stencil1.getDefaultLaneId() != null ) {
      stencil.setDefaultLaneId( stencil1.getDefaultLaneId() );
    }
    if ( stencil1.getReferenceLinkProperty() != null ) {
      stencil.setReferenceLinkProperty( stencil1.getReferenceLinkProperty() );
    }
    if ( stencil1.getBehaviourType() != null ) {
      stencil.setBehaviourType( stencil1.getBehaviourType() );
    }
    if ( stencil1.getComponentTag() != null ) {
      stencil.setComponentTag( stencil1.getComponentTag() );
    }
    if ( stencil1.getMayBeRoot() != null ) {
      stencil.setMayBeRoot( stencil1.getMayBeRoot() );
    }
    if ( stencil1.getHide() != null ) {
      stencil.setHide( stencil1.getHide() );
    }
    // Hidden property packages, roles and exclude roles follow the same clear-and-refill or
    // install rule as groups.
    if ( stencil.getHiddenPropertyPackages() != null ) {
      Set<String> set2 = cloneSet( stencil1.getHiddenPropertyPackages() );
      if ( set2 != null ) {
        stencil.getHiddenPropertyPackages().clear();
        stencil.getHiddenPropertyPackages().addAll( set2 );
      }
    }
    else {
      Set<String> set3 = cloneSet( stencil1.getHiddenPropertyPackages() );
      if ( set3 != null ) {
        stencil.setHiddenPropertyPackages( set3 );
      }
    }
    if ( stencil.getRoles() != null ) {
      Set<String> set4 = cloneSet( stencil1.getRoles() );
      if ( set4 != null ) {
        stencil.getRoles().clear();
        stencil.getRoles().addAll( set4 );
      }
    }
    else {
      Set<String> set5 = cloneSet( stencil1.getRoles() );
      if ( set5 != null ) {
        stencil.setRoles( set5 );
      }
    }
    if ( stencil.getExcludeRoles() != null ) {
      Set<String> set6 = cloneSet( stencil1.getExcludeRoles() );
      if ( set6 != null ) {
        stencil.getExcludeRoles().clear();
        stencil.getExcludeRoles().addAll( set6 );
      }
    }
    else {
      Set<String> set7 = cloneSet( stencil1.getExcludeRoles() );
      if ( set7 != null ) {
        stencil.setExcludeRoles( set7 );
      }
    }
    // Layouts are refilled from stencil1's list without cloning, so both stencils then reference
    // the same Layout objects. The else branch copies into a new ArrayList, so the target never
    // ends up holding stencil1's list object itself.
    if ( stencil.getLayouts() != null ) {
      List<Layout> list = stencil1.getLayouts();
      if ( list != null ) {
        stencil.getLayouts().clear();
        stencil.getLayouts().addAll( list );
      }
    }
    else {
      List<Layout> list1 = stencil1.getLayouts();
      if ( list1 != null ) {
        stencil.setLayouts( new ArrayList<Layout>( list1 ) );
      }
    }
    if ( stencil1.getSourcePalette() != null ) {
      stencil.setSourcePalette( stencil1.getSourcePalette() );
    }
  }

  /**
   * Copies the name and clones the properties through cloneProperties, so the new package holds
   * new Property objects. A null package yields null. A null property collection is passed to
   * setProperties as null.
   */
  @Override
  public PropertyPackage clonePropertyPackage(PropertyPackage propertyPackage) {
    if ( propertyPackage == null ) {
      return null;
    }

    PropertyPackage propertyPackage1 = new PropertyPackage();

    propertyPackage1.setName( propertyPackage.getName() );
    propertyPackage1.setProperties( cloneProperties( propertyPackage.getProperties() ) );

    return propertyPackage1;
  }

  /**
   * Copies id, icon and bigIcon only. A null presentation yields null.
   */
  @Override
  public Presentation clonePresentation(Presentation presentation) {
    if ( presentation == null ) {
      return null;
    }

    Presentation presentation1 = new Presentation();

    presentation1.setId( presentation.getId() );
    presentation1.setIcon( presentation.getIcon() );
    presentation1.setBigIcon( presentation.getBigIcon() );

    return presentation1;
  }

  /**
   * Copies the scalar fields, then copies parent groups and visible-in-views into new ArrayLists
   * that hold the same strings. A null source collection skips its setter, so that field keeps the
   * value a new Group starts with. A null group yields null.
   */
  @Override
  public Group cloneGroup(Group group) {
    if ( group == null ) {
      return null;
    }

    Group group1 = new Group();

    group1.setId( group.getId() );
    group1.setTitle( group.getTitle() );
    group1.setDescription( group.getDescription() );
    group1.setIndex( group.getIndex() );
    group1.setBaseStencilId( group.getBaseStencilId() );
    Collection<String> collection = group.getParentGroups();
    if ( collection != null ) {
      group1.setParentGroups( new ArrayList<String>( collection ) );
    }
    Collection<String> collection1 = group.getVisibleInViews();
    if ( collection1 != null ) {
      group1.setVisibleInViews( new ArrayList<String>( collection1 ) );
    }

    return group1;
  }

  /**
   * Patches group from group1 like the other update methods, but the id is never copied. The
   * target therefore keeps its identity even when group1 carries a different id.
   */
  @Override
  public void updateGroup(Group group, Group group1) {
    if ( group1 == null ) {
      return;
    }

    if ( group1.getTitle() != null ) {
      group.setTitle( group1.getTitle() );
    }
    if ( group1.getDescription() != null ) {
      group.setDescription( group1.getDescription() );
    }
    if ( group1.getIndex() != null ) {
      group.setIndex( group1.getIndex() );
    }
    if ( group1.getBaseStencilId() != null ) {
      group.setBaseStencilId( group1.getBaseStencilId() );
    }
    // Parent groups and visible-in-views are refilled in place when the target has them, so the
    // target keeps its collection instances. A null source collection leaves the target's entries
    // as they are, while an empty one clears them.
    if ( group.getParentGroups() != null ) {
      Collection<String> collection = group1.getParentGroups();
      if ( collection != null ) {
        group.getParentGroups().clear();
        group.getParentGroups().addAll( collection );
      }
    }
    else {
      Collection<String> collection1 = group1.getParentGroups();
      if ( collection1 != null ) {
        group.setParentGroups( new ArrayList<String>( collection1 ) );
      }
    }
    if ( group.getVisibleInViews() != null ) {
      Collection<String> collection2 = group1.getVisibleInViews();
      if ( collection2 != null ) {
        group.getVisibleInViews().clear();
        group.getVisibleInViews().addAll( collection2 );
      }
    }
    else {
      Collection<String> collection3 = group1.getVisibleInViews();
      if ( collection3 != null ) {
        group.setVisibleInViews( new ArrayList<String>( collection3 ) );
      }
    }
  }

  /**
   * Copies id, index, visible and title into a new Category. A null category yields null.
   */
  @Override
  public Category cloneCategory(Category category) {
    if ( category == null ) {
      return null;
    }

    Category category1 = new Category();

    category1.setId( category.getId() );
    category1.setIndex( category.getIndex() );
    category1.setVisible( category.getVisible() );
    category1.setTitle( category.getTitle() );

    return category1;
  }

  /**
   * Only index, visible and title are patched, and the id stays the target's. Because only null is
   * skipped, a source whose visible is false still overwrites a target whose visible is true.
   */
  @Override
  public void updateCategory(Category category, Category category1) {
    if ( category1 == null ) {
      return;
    }

    if ( category1.getIndex() != null ) {
      category.setIndex( category1.getIndex() );
    }
    if ( category1.getVisible() != null ) {
      category.setVisible( category1.getVisible() );
    }
    if ( category1.getTitle() != null ) {
      category.setTitle( category1.getTitle() );
    }
  }

  /**
   * Section categories are copied into a new ArrayList when present; otherwise they are left at
   * the value a new Tab starts with. A null tab yields null.
   */
  @Override
  public Tab cloneTab(Tab tab) {
    if ( tab == null ) {
      return null;
    }

    Tab tab1 = new Tab();

    tab1.setId( tab.getId() );
    tab1.setIndex( tab.getIndex() );
    tab1.setVisible( tab.getVisible() );
    tab1.setTitle( tab.getTitle() );
    tab1.setIcon( tab.getIcon() );
    Collection<String> collection = tab.getSectionCategories();
    if ( collection != null ) {
      tab1.setSectionCategories( new ArrayList<String>( collection ) );
    }

    return tab1;
  }

  /**
   * Patches index, visible, title and icon from tab1 and keeps the target's id.
   */
  @Override
  public void updateTab(Tab tab, Tab tab1) {
    if ( tab1 == null ) {
      return;
    }

    if ( tab1.getIndex() != null ) {
      tab.setIndex( tab1.getIndex() );
    }
    if ( tab1.getVisible() != null ) {
      tab.setVisible( tab1.getVisible() );
    }
    if ( tab1.getTitle() != null ) {
      tab.setTitle( tab1.getTitle() );
    }
    if ( tab1.getIcon() != null ) {
      tab.setIcon( tab1.getIcon() );
    }
    // Section categories follow the clear-and-refill rule: with target [x, y], an empty source
    // list empties the target, while a null one keeps [x, y].
    if ( tab.getSectionCategories() != null ) {
      Collection<String> collection = tab1.getSectionCategories();
      if ( collection != null ) {
        tab.getSectionCategories().clear();
        tab.getSectionCategories().addAll( collection );
      }
    }
    else {
      Collection<String> collection1 = tab1.getSectionCategories();
      if ( collection1 != null ) {
        tab.setSectionCategories( new ArrayList<String>( collection1 ) );
      }
    }
  }

  /**
   * Copies the element type and a new ArrayList of the group names. A null quick menu yields null.
   */
  @Override
  public QuickMenu cloneQuickMenu(QuickMenu quickMenu) {
    if ( quickMenu == null ) {
      return null;
    }

    QuickMenu quickMenu1 = new QuickMenu();

    quickMenu1.setElementType( quickMenu.getElementType() );
    Collection<String> collection = quickMenu.getGroups();
    if ( collection != null ) {
      quickMenu1.setGroups( new ArrayList<String>( collection ) );
    }

    return quickMenu1;
  }

  /**
   * Only the groups are merged; quickMenu's element type is never changed, even when quickMenu1
   * carries one. The target must be non-null, since its groups are read before anything is
   * written.
   */
  @Override
  public void updateQuickMenu(QuickMenu quickMenu, QuickMenu quickMenu1) {
    if ( quickMenu1 == null ) {
      return;
    }

    if ( quickMenu.getGroups() != null ) {
      Collection<String> collection = quickMenu1.getGroups();
      if ( collection != null ) {
        quickMenu.getGroups().clear();
        quickMenu.getGroups().addAll( collection );
      }
    }
    else {
      Collection<String> collection1 = quickMenu1.getGroups();
      if ( collection1 != null ) {
        quickMenu.setGroups( new ArrayList<String>( collection1 ) );
      }
    }
  }

  /**
   * Patches property from property1 field by field. A scalar is overwritten only when property1's
   * value is non-null, and the id is never copied. A collection field is cleared and refilled in
   * place when the target already has one, or installed as a new copy otherwise. A null source
   * collection leaves the target's collection untouched, while an empty one clears it.
   */
  @Override
  public void updateProperty(Property property, Property property1) {
    if ( property1 == null ) {
      return;
    }

    // Flags further down, such as optional, readOnly and visible, pass the same null test. So a
    // source flag of false still overwrites a target flag of true; only null means the target
    // keeps its value.
    if ( property1.getType() != null ) {
      property.setType( property1.getType() );
    }
    if ( property1.getTitle() != null ) {
      property.setTitle( property1.getTitle() );
    }
    if ( property1.getDescription() != null ) {
      property.setDescription( property1.getDescription() );
    }
    if ( property1.getValue() != null ) {
      property.setValue( property1.getValue() );
    }
    if ( property1.getI18nKey() != null ) {
      property.setI18nKey( property1.getI18nKey() );
    }
    if ( property1.getCategory() != null ) {
      property.setCategory( property1.getCategory() );
    }
    if ( property1.getEditCategory() != null ) {
      property.setEditCategory( property1.getEditCategory() );
    }
    if ( property1.getGroup() != null ) {
      property.setGroup( property1.getGroup() );
    }
    if ( property1.getXmlName() != null ) {
      property.setXmlName( property1.getXmlName() );
    }
    if ( property1.getPath() != null ) {
      property.setPath( property1.getPath() );
    }
    // putAll into the target's existing map keeps that map instance. When the target has no map, a
    // LinkedHashMap copy is made; it keeps the source's key order, and the target never holds
    // property1's own map.
    if ( property.getPathMapping() != null ) {
      Map<String, String> map = property1.getPathMapping();
      if ( map != null ) {
        property.getPathMapping().clear();
        property.getPathMapping().putAll( map );
      }
    }
    else {
      Map<String, String> map1 = property1.getPathMapping();
      if ( map1 != null ) {
        property.setPathMapping( new LinkedHashMap<String, String>( map1 ) );
      }
    }
    if ( property1.getLength() != null ) {
      property.setLength( property1.getLength() );
    }
    // refToView goes through cloneSet, and only a null result leaves the target's set unchanged.
    if ( property.getRefToView() != null ) {
      Set<String> set = cloneSet( property1.getRefToView() );
      if ( set != null ) {
        property.getRefToView().clear();
        property.getRefToView().addAll( set );
      }
    }
    else {
      Set<String> set1 = cloneSet( property1.getRefToView() );
      if ( set1 != null ) {
        property.setRefToView( set1 );
      }
    }
    if ( property1.getOutputMapping() != null ) {
      property.setOutputMapping( property1.getOutputMapping() );
    }
    if ( property1.getIndex() != null ) {
      property.setIndex( property1.getIndex() );
    }
    if ( property1.getOptional() != null ) {
      property.setOptional( property1.getOptional() );
    }
    if ( property1.getReadOnly() != null ) {
      property.setReadOnly( property1.getReadOnly() );
    }
    if ( property1.getReadOnlyEditor() != null ) {
      property.setReadOnlyEditor( property1.getReadOnlyEditor() );
    }
    if ( property1.getUnique() != null ) {
      property.setUnique( property1.getUnique() );
    }
    if ( property1.getVisible() != null ) {
      property.setVisible( property1.getVisible() );
    }
    if ( property1.getConstant() != null ) {
      property.setConstant( property1.getConstant() );
    }
    if ( property1.getDesignTime() != null ) {
      property.setDesignTime( property1.getDesignTime() );
    }
    if ( property1.getMultiLanguage() != null ) {
      property.setMultiLanguage( property1.getMultiLanguage() );
    }
    if ( property1.getDefinitionTranslation() != null ) {
      property.setDefinitionTranslation( property1.getDefinitionTranslation() );
    }
    if ( property1.getMultiLanguageTranslationKey() != null ) {
      property.setMultiLanguageTranslationKey( property1.getMultiLanguageTranslationKey() );
    }
    if ( property1.getWrapLines() != null ) {
      property.setWrapLines( property1.getWrapLines() );
    }
    if ( property1.getRuntimeValue() != null ) {
      property.setRuntimeValue( property1.getRuntimeValue() );
    }
    if ( property1.getRuntime() != null ) {
      property.setRuntime( property1.getRuntime() );
    }
    if ( property1.getExportToXml() != null ) {
      property.setExportToXml( property1.getExportToXml() );
    }
    if ( property1.getExportAsExtensionElement() != null ) {
      property.setExportAsExtensionElement( property1.getExportAsExtensionElement() );
    }
    if ( property1.getExportAsFieldExtension() != null ) {
      property.setExportAsFieldExtension( property1.getExportAsFieldExtension() );
    }
    if ( property1.getEnableConditionBuilder() != null ) {
      property.setEnableConditionBuilder( property1.getEnableConditionBuilder() );
    }
    if ( property1.getVariableExtractor() != null ) {
      property.setVariableExtractor( property1.getVariableExtractor() );
    }
    if ( property1.getExpressionWrapper() != null ) {
      property.setExpressionWrapper( property1.getExpressionWrapper() );
    }
    // Only the entries are copied: the List values in the target map are the same list instances
    // as in property1's map. The same holds for the DependencyLoadValue lists in dependencyLoad.
    if ( property.getDependency() != null ) {
      Map<String, List<String>> map2 = property1.getDependency();
      if ( map2 != null ) {
        property.getDependency().clear();
        property.getDependency().putAll( map2 );
      }
    }
    else {
      Map<String, List<String>> map3 = property1.getDependency();
      if ( map3 != null ) {
        property.setDependency( new LinkedHashMap<String, List<String>>( map3 ) );
      }
    }
    if ( property1.getDependencyExpression() != null ) {
      property.setDependencyExpression( property1.getDependencyExpression() );
    }
    if ( property.getDependencyLoad() != null ) {
      Map<String, List<Property.DependencyLoadValue>> map4 = property1.getDependencyLoad();
      if ( map4 != null ) {
        property.getDependencyLoad().clear();
        property.getDependencyLoad().putAll( map4 );
      }
    }
    else {
      Map<String, List<Property.DependencyLoadValue>> map5 = property1.getDependencyLoad();
      if ( map5 != null ) {
        property.setDependencyLoad( new LinkedHashMap<String, List<Property.DependencyLoadValue>>( map5 ) );
      }
    }
    if ( property.getRelatedModelConfiguration() != null ) {
      Map<String, String> map6 = property1.getRelatedModelConfiguration();
      if ( map6 != null ) {
        property.getRelatedModelConfiguration().clear();
        property.getRelatedModelConfiguration().putAll( map6 );
      }
    }
    else {
      Map<String, String> map7 = property1.getRelatedModelConfiguration();
      if ( map7 != null ) {
        property.setRelatedModelConfiguration( new LinkedHashMap<String, String>( map7 ) );
      }
    }
    if ( property1.getWidth() != null ) {
      property.setWidth( property1.getWidth() );
    }
    if ( property1.getValidationType() != null ) {
      property.setValidationType( property1.getValidationType() );
    }
    // Items are cloned through cloneItems before the refill, so the target receives new Item
    // objects made by cloneItem rather than property1's own.
    if ( property.getItems() != null ) {
      List<Property.Item> list = cloneItems( property1.getItems() );
      if ( list != null ) {
        property.getItems().clear();
        property.getItems().addAll( list );
      }
    }
    else {
      List<Property.Item> list1 = cloneItems( property1.getItems() );
      if ( list1 != null ) {
        property.setItems( list1 );
      }
    }
    if ( property1.getFill() != null ) {
      property.setFill( property1.getFill() );
    }
    if ( property1.getStroke() != null ) {
      property.setStroke( property1.getStroke() );
    }
    // Complex items are cloned through cloneProperties. That method calls cloneProperty for each
    // element, which clones that element's own complex items in turn, so the whole nested
    // structure under property1 is copied before it replaces the target's entries.
    if ( property.getComplexItems() != null ) {
      List<Property> list2 = cloneProperties( property1.getComplexItems() );
      if ( list2 != null ) {
        property.getComplexItems().clear();
        property.getComplexItems().addAll( list2 );
      }
    }
    else {
      List<Property> list3 = cloneProperties( property1.getComplexItems() );
      if ( list3 != null ) {
        property.setComplexItems( list3 );
      }
    }
    // Tracking items, filters, sub-filters and validation rules are refilled with property1's
    // element objects as they are, without cloning those elements.
    if ( property.getTracking() != null ) {
      List<TrackingItem> list4 = property1.getTracking();
      if ( list4 != null ) {
        property.getTracking().clear();
        property.getTracking().addAll( list4 );
      }
    }
    else {
      List<TrackingItem> list5 = property1.getTracking();
      if ( list5 != null ) {
        property.setTracking( new ArrayList<TrackingItem>( list5 ) );
      }
    }
    if ( property1.getDateFormat() != null ) {
      property.setDateFormat( property1.getDateFormat() );
    }
    if ( property1.getRestURL() != null ) {
      property.setRestURL( property1.getRestURL() );
    }
    if ( property1.getRestLookupURL() != null ) {
      property.setRestLookupURL( property1.getRestLookupURL() );
    }
    if ( property1.getRestDataPath() != null ) {
      property.setRestDataPath( property1.getRestDataPath() );
    }
    if ( property1.getRestItemValuePath() != null ) {
      property.setRestItemValuePath( property1.getRestItemValuePath() );
    }
    if ( property1.getRestItemLabelPath() != null ) {
      property.setRestItemLabelPath( property1.getRestItemLabelPath() );
    }
    if ( property1.getMultiSelect() != null ) {
      property.setMultiSelect( property1.getMultiSelect() );
    }
    if ( property1.getItemIconVisible() != null ) {
      property.setItemIconVisible( property1.getItemIconVisible() );
    }
    if ( property1.getSelectAll() != null ) {
      property.setSelectAll( property1.getSelectAll() );
    }
    if ( property.getFilter() != null ) {
      List<String> list6 = property1.getFilter();
      if ( list6 != null ) {
        property.getFilter().clear();
        property.getFilter().addAll( list6 );
      }
    }
    else {
      List<String> list7 = property1.getFilter();
      if ( list7 != null ) {
        property.setFilter( new ArrayList<String>( list7 ) );
      }
    }
    if ( property.getSubFilter() != null ) {
      List<String> list8 = property1.getSubFilter();
      if ( list8 != null ) {
        property.getSubFilter().clear();
        property.getSubFilter().addAll( list8 );
      }
    }
    else {
      List<String> list9 = property1.getSubFilter();
      if ( list9 != null ) {
        property.setSubFilter( new ArrayList<String>( list9 ) );
      }
    }
    if ( property1.getPlaceholder() != null ) {
      property.setPlaceholder( property1.getPlaceholder() );
    }
    if ( property1.getModelId() != null ) {
      property.setModelId( property1.getModelId() );
    }
    if ( property1.getCustomPalette() != null ) {
      property.setCustomPalette( property1.getCustomPalette() );
    }
    // After this step both properties hold the same BasePropertyValidationRule objects, either in
    // the target's refilled list or in a new ArrayList.
    if ( property.getValidationRules() != null ) {
      List<BasePropertyValidationRule> list10 = property1.getValidationRules();
      if ( list10 != null ) {
        property.getValidationRules().clear();
        property.getValidationRules().addAll( list10 );
      }
    }
    else {
      List<BasePropertyValidationRule> list11 = property1.getValidationRules();
      if ( list11 != null ) {
        property.setValidationRules( new ArrayList<BasePropertyValidationRule>( list11 ) );
      }
    }
  }

  /**
   * Maps each element through cloneProperty into a list presized to the input's size, keeping
   * order and positions. For example, [p1, null, p2] becomes [copy of p1, null, copy of p2]. An
   * empty collection gives an empty list, while null gives null, which the update methods treat as
   * leaving the target unchanged.
   */
  @Override
  public List<Property> cloneProperties(Collection<Property> collection) {
    if ( collection == null ) {
      return null;
    }

    List<Property> list = new ArrayList<Property>( collection.size() );
    for ( Property property : collection ) {
      list.add( cloneProperty( property ) );
    }

    return list;
  }

  /**
   * Creates a new Property and copies every listed field except the container fields, which go
   * into new LinkedHashMap or ArrayList objects. Items and complex items are cloned element by
   * element. Complex items recurse through cloneProperties back into this method, one call per
   * nesting level. A null property yields null.
   */
  @Override
  public Property cloneProperty(Property property) {
    if ( property == null ) {
      return null;
    }

    Property property1 = new Property();

    property1.setId( property.getId() );
    property1.setType( property.getType() );
    property1.setTitle( property.getTitle() );
    property1.setDescription( property.getDescription() );
    property1.setValue( property.getValue() );
    property1.setI18nKey( property.getI18nKey() );
    property1.setCategory( property.getCategory() );
    property1.setEditCategory( property.getEditCategory() );
    property1.setGroup( property.getGroup() );
    property1.setXmlName( property.getXmlName() );
    property1.setPath( property.getPath() );
    // A null map or list in the source leaves its setter uncalled, so the clone keeps whatever
    // value a new Property gives that field.
    Map<String, String> map = property.getPathMapping();
    if ( map != null ) {
      property1.setPathMapping( new LinkedHashMap<String, String>( map ) );
    }
    property1.setLength( property.getLength() );
    // refToView is always set from cloneSet's result, null included.
    property1.setRefToView( cloneSet( property.getRefToView() ) );
    property1.setOutputMapping( property.getOutputMapping() );
    property1.setIndex( property.getIndex() );
    property1.setOptional( property.getOptional() );
    property1.setReadOnly( property.getReadOnly() );
    property1.setReadOnlyEditor( property.getReadOnlyEditor() );
    property1.setUnique( property.getUnique() );
    property1.setVisible( property.getVisible() );
    property1.setConstant( property.getConstant() );
    property1.setDesignTime( property.getDesignTime() );
    property1.setMultiLanguage( property.getMultiLanguage() );
    property1.setDefinitionTranslation( property.getDefinitionTranslation() );
    property1.setMultiLanguageTranslationKey( property.getMultiLanguageTranslationKey() );
    property1.setWrapLines( property.getWrapLines() );
    property1.setRuntimeValue( property.getRuntimeValue() );
    property1.setRuntime( property.getRuntime() );
    property1.setExportToXml( property.getExportToXml() );
    property1.setExportAsExtensionElement( property.getExportAsExtensionElement() );
    property1.setExportAsFieldExtension( property.getExportAsFieldExtension() );
    property1.setEnableConditionBuilder( property.getEnableConditionBuilder() );
    property1.setVariableExtractor( property.getVariableExtractor() );
    property1.setExpressionWrapper( property.getExpressionWrapper() );
    // The new LinkedHashMap keeps the source's key order, but its List values are the same list
    // instances as in the source.
    Map<String, List<String>> map1 = property.getDependency();
    if ( map1 != null ) {
      property1.setDependency( new LinkedHashMap<String, List<String>>( map1 ) );
    }
    property1.setDependencyExpression( property.getDependencyExpression() );
    Map<String, List<Property.DependencyLoadValue>> map2 = property.getDependencyLoad();
    if ( map2 != null ) {
      property1.setDependencyLoad( new LinkedHashMap<String, List<Property.DependencyLoadValue>>( map2 ) );
    }
    Map<String, String> map3 = property.getRelatedModelConfiguration();
    if ( map3 != null ) {
      property1.setRelatedModelConfiguration( new LinkedHashMap<String, String>( map3 ) );
    }
    property1.setWidth( property.getWidth() );
    property1.setValidationType( property.getValidationType() );
    // Items get new Item objects through cloneItems. Tracking items and validation rules, by
    // contrast, are copied into new lists that hold the source's own objects.
    property1.setItems( cloneItems( property.getItems() ) );
    property1.setFill( property.getFill() );
    property1.setStroke( property.getStroke() );
    // Recursion happens here. A property with two levels of complex items leads to two nested
    // cloneProperties calls before this method returns.
    property1.setComplexItems( cloneProperties( property.getComplexItems() ) );
    List<TrackingItem> list = property.getTracking();
    if ( list != null ) {
      property1.setTracking( new ArrayList<TrackingItem>( list ) );
    }
    property1.setDateFormat( property.getDateFormat() );
    property1.setRestURL( property.getRestURL() );
    property1.setRestLookupURL( property.getRestLookupURL() );
    property1.setRestDataPath( property.getRestDataPath() );
    property1.setRestItemValuePath( property.getRestItemValuePath() );
    property1.setRestItemLabelPath( property.getRestItemLabelPath() );
    property1.setMultiSelect( property.getMultiSelect() );
    property1.setItemIconVisible( property.getItemIconVisible() );
    property1.setSelectAll( property.getSelectAll() );
    List<String> list1 = property.getFilter();
    if ( list1 != null ) {
      property1.setFilter( new ArrayList<String>( list1 ) );
    }
    List<String> list2 = property.getSubFilter();
    if ( list2 != null ) {
      property1.setSubFilter( new ArrayList<String>( list2 ) );
    }
    property1.setPlaceholder( property.getPlaceholder() );
    property1.setModelId( property.getModelId() );
    property1.setCustomPalette( property.getCustomPalette() );
    List<BasePropertyValidationRule> list3 = property.getValidationRules();
    if ( list3 != null ) {
      property1.setValidationRules( new ArrayList<BasePropertyValidationRule>( list3 ) );
    }

    return property1;
  }

  /**
   * Works like cloneProperties: it builds a presized list with one cloneItem result per element.
   * Null elements stay null, an empty list gives an empty list, and a null list gives null.
   */
  @Override
  public List<Property.Item> cloneItems(List<Property.Item> list) {
    if ( list == null ) {
      return null;
    }

    List<Property.Item> list1 = new ArrayList<Property.Item>( list.size() );
    for ( Property.Item item : list ) {
      list1.add( cloneItem( item ) );
    }

    return list1;
  }

  /**
   * Copies id, title, value, refToView and icon onto a new Item. A null item yields null.
   */
  @Override
  public Property.Item cloneItem(Property.Item item) {
    if ( item == null ) {
      return null;
    }

    Property.Item item1 = new Property.Item();

    item1.setId( item.getId() );
    item1.setTitle( item.getTitle() );
    item1.setValue( item.getValue() );
    // The item's refToView is passed straight to the setter, not run through cloneSet as a
    // Property's refToView is.
    item1.setRefToView( item.getRefToView() );
    item1.setIcon( item.getIcon() );

    return item1;
  }
}
