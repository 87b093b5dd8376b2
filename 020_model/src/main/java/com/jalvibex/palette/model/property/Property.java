/*
 * Describes one configurable property of a stencil: its identity and labels, a value and a runtime
 * value, display and export flags, dependencies on other properties, selectable items, nested
 * complex properties, REST lookup settings and validation rules. Every field can be null, and each
 * collection stays null until its add method or setter runs. Add methods create their collection
 * lazily: lists for items, complex items, tracking and rules, an insertion-ordered set for
 * refToView, and insertion-ordered maps for dependency and dependencyLoad. Getters return the
 * stored objects themselves, so changes made through them reach this property. Item and
 * DependencyLoadValue are nested holders used by the items list and the dependencyLoad map.
 */
package com.jalvibex.palette.model.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Property {

    /**
     * This is the key under which Stencil.addProperty stores the property, so changing it after
     * adding leaves the stencil's map entry under the old key. PaletteMapper.updateProperty never
     * overwrites it.
     */
    protected String id;
    protected String type;
    protected String title;
    protected String description;
    protected String value;
    protected String i18nKey;
    protected String category;
    protected String editCategory;
    protected String group;
    protected String xmlName;
    protected String path;
    /**
     * Stored as given. No add method exists for it, so it stays null unless setPathMapping is
     * called.
     */
    protected Map<String, String> pathMapping;
    /**
     * Boxed, so null means no length was set. Unboxing it without a check throws
     * NullPointerException.
     */
    protected Integer length;
    /**
     * A set here, while Item.refToView is a single string. addRefToView collapses duplicates and
     * keeps first-insertion order.
     */
    protected Set<String> refToView;
    protected String outputMapping;
    protected Integer index;
    /**
     * The Boolean fields in this class are boxed and stay null until set, and auto-unboxing a null
     * one throws NullPointerException. Because PaletteMapper updates ignore null sources, a null
     * flag in an update leaves the existing flag unchanged, so an update cannot reset a flag back
     * to null.
     */
    protected Boolean optional;
    protected Boolean readOnly;
    protected Boolean readOnlyEditor;
    protected Boolean unique;
    protected Boolean visible;
    protected Boolean constant;
    protected Boolean designTime;
    protected Boolean multiLanguage;
    protected Boolean definitionTranslation;
    protected String multiLanguageTranslationKey;
    protected Boolean wrapLines;
    protected String runtimeValue;
    protected Boolean runtime;
    protected Boolean exportToXml;
    protected Boolean exportAsExtensionElement;
    protected Boolean exportAsFieldExtension;
    protected Boolean enableConditionBuilder;
    protected VariableExtractor variableExtractor;
    protected Boolean expressionWrapper;
    /**
     * Maps a referenced id to a list of values. Each list is stored as passed, not copied.
     */
    protected Map<String, List<String>> dependency;
    protected String dependencyExpression;
    /**
     * Per referenced id, a list of DependencyLoadValue entries, each holding a refValue and a
     * restUrl string.
     */
    protected Map<String, List<DependencyLoadValue>> dependencyLoad;
    protected Map<String, String> relatedModelConfiguration;
    protected String width;
    protected String validationType;
    /**
     * Ordered entries, with duplicates allowed, filled by addItem or replaced wholesale by
     * setItems.
     */
    protected List<Item> items;
    protected Boolean fill;
    protected Boolean stroke;
    /**
     * Nested Property objects, so a property can hold a tree of sub-properties. toString does not
     * print them.
     */
    protected List<Property> complexItems;
    protected List<TrackingItem> tracking;
    protected String dateFormat;
    protected String restURL;
    protected String restLookupURL;
    protected String restDataPath;
    protected String restItemValuePath;
    protected String restItemLabelPath;
    protected Boolean multiSelect;
    protected Boolean itemIconVisible;
    protected Boolean selectAll;
    protected List<String> filter;
    protected List<String> subFilter;
    protected String placeholder;
    protected String modelId;
    protected String customPalette;
    /**
     * Declared with the abstract BasePropertyValidationRule type, so every entry is an instance of
     * one of its subclasses.
     */
    protected List<BasePropertyValidationRule> validationRules;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public void setI18nKey(String i18nKey) {
        this.i18nKey = i18nKey;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getEditCategory() {
        return editCategory;
    }

    public void setEditCategory(String editCategory) {
        this.editCategory = editCategory;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getXmlName() {
        return xmlName;
    }

    public void setXmlName(String xmlName) {
        this.xmlName = xmlName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Map<String, String> getPathMapping() {
        return pathMapping;
    }

    public void setPathMapping(Map<String, String> pathMapping) {
        this.pathMapping = pathMapping;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Set<String> getRefToView() {
        return refToView;
    }

    /**
     * The parameter shadows the field, hence the explicit this.refToView. A null argument is added
     * as a null element, which LinkedHashSet accepts.
     */
    public void addRefToView(String refToView) {
        if (this.refToView == null) {
            this.refToView = new LinkedHashSet<>();
        }
        this.refToView.add(refToView);
    }

    /**
     * Replaces the set reference, so later addRefToView calls mutate the set the caller passed in.
     */
    public void setRefToView(Set<String> refToView) {
        this.refToView = refToView;
    }

    public String getOutputMapping() {
        return outputMapping;
    }

    public void setOutputMapping(String outputMapping) {
        this.outputMapping = outputMapping;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Boolean getOptional() {
        return optional;
    }

    public void setOptional(Boolean optional) {
        this.optional = optional;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Boolean getReadOnlyEditor() {
        return readOnlyEditor;
    }

    public void setReadOnlyEditor(Boolean readOnlyEditor) {
        this.readOnlyEditor = readOnlyEditor;
    }

    public Boolean getUnique() {
        return unique;
    }

    public void setUnique(Boolean unique) {
        this.unique = unique;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getConstant() {
        return constant;
    }

    public void setConstant(Boolean constant) {
        this.constant = constant;
    }

    public Boolean getDesignTime() {
        return designTime;
    }

    public void setDesignTime(Boolean designTime) {
        this.designTime = designTime;
    }

    public Boolean getMultiLanguage() {
        return multiLanguage;
    }

    public void setMultiLanguage(Boolean multiLanguage) {
        this.multiLanguage = multiLanguage;
    }

    public Boolean getDefinitionTranslation() {
        return definitionTranslation;
    }

    public void setDefinitionTranslation(Boolean definitionTranslation) {
        this.definitionTranslation = definitionTranslation;
    }

    public String getMultiLanguageTranslationKey() {
        return multiLanguageTranslationKey;
    }

    public void setMultiLanguageTranslationKey(String multiLanguageTranslationKey) {
        this.multiLanguageTranslationKey = multiLanguageTranslationKey;
    }

    public Boolean getWrapLines() {
        return wrapLines;
    }

    public void setWrapLines(Boolean wrapLines) {
        this.wrapLines = wrapLines;
    }

    public String getRuntimeValue() {
        return runtimeValue;
    }

    public void setRuntimeValue(String runtimeValue) {
        this.runtimeValue = runtimeValue;
    }

    public Boolean getRuntime() {
        return runtime;
    }

    public void setRuntime(Boolean runtime) {
        this.runtime = runtime;
    }

    public Boolean getExportToXml() {
        return exportToXml;
    }

    public void setExportToXml(Boolean exportToXml) {
        this.exportToXml = exportToXml;
    }

    public Boolean getExportAsExtensionElement() {
        return exportAsExtensionElement;
    }

    public void setExportAsExtensionElement(Boolean exportAsExtensionElement) {
        this.exportAsExtensionElement = exportAsExtensionElement;
    }

    public Boolean getExportAsFieldExtension() {
        return exportAsFieldExtension;
    }

    public void setExportAsFieldExtension(Boolean exportAsFieldExtension) {
        this.exportAsFieldExtension = exportAsFieldExtension;
    }

    public Boolean getEnableConditionBuilder() {
        return enableConditionBuilder;
    }

    public void setEnableConditionBuilder(Boolean enableConditionBuilder) {
        this.enableConditionBuilder = enableConditionBuilder;
    }

    public VariableExtractor getVariableExtractor() {
        return variableExtractor;
    }

    public void setVariableExtractor(VariableExtractor variableExtractor) {
        this.variableExtractor = variableExtractor;
    }

    public Boolean getExpressionWrapper() {
        return expressionWrapper;
    }

    public void setExpressionWrapper(Boolean expressionWrapper) {
        this.expressionWrapper = expressionWrapper;
    }

    public Map<String, List<String>> getDependency() {
        return dependency;
    }

    /**
     * Puts values under refId, replacing any earlier list for the same refId; LinkedHashMap keeps
     * that key's original position. For example, adding a -> [x] and then a -> [y] leaves only a
     * -> [y], because lists are never merged.
     */
    public void addDependency(String refId, List<String> values) {
        if (dependency == null) {
            dependency = new LinkedHashMap<>();
        }
        dependency.put(refId, values);
    }

    public void setDependency(Map<String, List<String>> dependency) {
        this.dependency = dependency;
    }

    public String getDependencyExpression() {
        return dependencyExpression;
    }

    public void setDependencyExpression(String dependencyExpression) {
        this.dependencyExpression = dependencyExpression;
    }

    public Map<String, List<DependencyLoadValue>> getDependencyLoad() {
        return dependencyLoad;
    }

    /**
     * Same replace-not-merge rule as addDependency, applied to lists of DependencyLoadValue.
     */
    public void addDependencyLoad(String refId, List<DependencyLoadValue> values) {
        if (dependencyLoad == null) {
            dependencyLoad = new LinkedHashMap<>();
        }
        dependencyLoad.put(refId, values);
    }

    public void setDependencyLoad(Map<String, List<DependencyLoadValue>> dependencyLoad) {
        this.dependencyLoad = dependencyLoad;
    }

    public Map<String, String> getRelatedModelConfiguration() {
        return relatedModelConfiguration;
    }

    public void setRelatedModelConfiguration(Map<String, String> relatedModelConfiguration) {
        this.relatedModelConfiguration = relatedModelConfiguration;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getValidationType() {
        return validationType;
    }

    public void setValidationType(String validationType) {
        this.validationType = validationType;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * Appends in call order, and the same Item object may be added more than once.
     */
    public void addItem(Item item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public Boolean getFill() {
        return fill;
    }

    public void setFill(Boolean fill) {
        this.fill = fill;
    }

    public Boolean getStroke() {
        return stroke;
    }

    public void setStroke(Boolean stroke) {
        this.stroke = stroke;
    }

    public List<Property> getComplexItems() {
        return complexItems;
    }

    /**
     * Appends one nested property to the lazily created list.
     */
    public void addComplexItem(Property complexItem) {
        if (complexItems == null) {
            complexItems = new ArrayList<>();
        }
        complexItems.add(complexItem);
    }

    public void setComplexItems(List<Property> complexItems) {
        this.complexItems = complexItems;
    }

    public List<TrackingItem> getTracking() {
        return tracking;
    }

    /**
     * Appends to the tracking list, creating it on the first call.
     */
    public void addTracking(TrackingItem trackingItem) {
        if (tracking == null) {
            tracking = new ArrayList<>();
        }
        tracking.add(trackingItem);
    }

    public void setTracking(List<TrackingItem> tracking) {
        this.tracking = tracking;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getRestURL() {
        return restURL;
    }

    public void setRestURL(String restURL) {
        this.restURL = restURL;
    }

    public String getRestLookupURL() {
        return restLookupURL;
    }

    public void setRestLookupURL(String restLookupURL) {
        this.restLookupURL = restLookupURL;
    }

    public String getRestDataPath() {
        return restDataPath;
    }

    public void setRestDataPath(String restDataPath) {
        this.restDataPath = restDataPath;
    }

    public String getRestItemValuePath() {
        return restItemValuePath;
    }

    public void setRestItemValuePath(String restItemValuePath) {
        this.restItemValuePath = restItemValuePath;
    }

    public String getRestItemLabelPath() {
        return restItemLabelPath;
    }

    public void setRestItemLabelPath(String restItemLabelPath) {
        this.restItemLabelPath = restItemLabelPath;
    }

    public Boolean getMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(Boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public Boolean getItemIconVisible() {
        return itemIconVisible;
    }

    public void setItemIconVisible(Boolean itemIconVisible) {
        this.itemIconVisible = itemIconVisible;
    }

    public Boolean getSelectAll() {
        return selectAll;
    }

    public void setSelectAll(Boolean selectAll) {
        this.selectAll = selectAll;
    }

    public List<String> getFilter() {
        return filter;
    }

    public void setFilter(List<String> filter) {
        this.filter = filter;
    }

    public List<String> getSubFilter() {
        return subFilter;
    }

    public void setSubFilter(List<String> subFilter) {
        this.subFilter = subFilter;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getCustomPalette() {
        return customPalette;
    }

    public void setCustomPalette(String customPalette) {
        this.customPalette = customPalette;
    }

    /**
     * Returns the internal list, or null until a rule is added or set.
     */
    public List<BasePropertyValidationRule> getValidationRules() {
        return validationRules;
    }

    /**
     * Adds one rule per call, appended in call order.
     */
    public void addValidationRules(BasePropertyValidationRule validationRule) {
        if (validationRules == null) {
            validationRules = new ArrayList<>();
        }
        validationRules.add(validationRule);
    }

    public void setValidationRules(List<BasePropertyValidationRule> validationRules) {
        this.validationRules = validationRules;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass prints its own fully qualified name. For
        // example, id p1 and type t give com.jalvibex.palette.model.property.Property[ id 'p1' -
        // type 't'].
        return getClass().getName() + "[ id '" + getId() + "' - type '" + getType() + "']";
    }

    /**
     * One selectable entry of a property: an id, a display title, a value, a single refToView
     * string and an icon, all stored as given.
     */
    public static class Item {

        protected String id;
        protected String title;
        protected String value;
        protected String refToView;
        protected String icon;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getRefToView() {
            return refToView;
        }

        public void setRefToView(String refToView) {
            this.refToView = refToView;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        @Override
        public String toString() {
            // Shows only the id, so two items with equal ids print the same.
            return "Item[" + getId() + "]";
        }
    }

    /**
     * Holds two strings, refValue and restUrl. Property.dependencyLoad groups lists of these per
     * referenced id.
     */
    public static class DependencyLoadValue {
        protected String refValue;
        protected String restUrl;

        public String getRefValue() {
            return refValue;
        }

        public void setRefValue(String refValue) {
            this.refValue = refValue;
        }

        public String getRestUrl() {
            return restUrl;
        }

        public void setRestUrl(String restUrl) {
            this.restUrl = restUrl;
        }

        @Override
        public String toString() {
            // Prints both fields, and a null field prints as null inside the quotes.
            return "DependencyLoadValue[ refValue '" + getRefValue() + "' - restUrl '" + getRestUrl() + "']";
        }
    }

}
