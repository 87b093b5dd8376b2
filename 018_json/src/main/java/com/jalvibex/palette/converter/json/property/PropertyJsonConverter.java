/*
 * Converts a palette property between a Jackson JSON tree and the Property model, in both
 * directions. convertToModel reads each known key into a setter and uses helper methods to build
 * nested maps, item lists, tracking entries and nested complex properties, calling itself again
 * for complexItems. convertToJson does the reverse: it writes the keys back through the
 * add...ToJson helpers and recurses the same way. Validation rules go to a registry of per-rule
 * converters keyed by rule id, which the constructor fills with six defaults. Both directions look
 * rules up in this registry, and the registry map is the only state kept between calls.
 */
package com.jalvibex.palette.converter.json.property;

import static com.jalvibex.palette.converter.json.PaletteJsonUtil.applyIfBoolean;
import static com.jalvibex.palette.converter.json.PaletteJsonUtil.applyIfNotEmpty;
import static com.jalvibex.palette.converter.json.PaletteJsonUtil.applyIfNotEmptyNode;
import static com.jalvibex.palette.converter.json.PaletteJsonUtil.applyIfNotNull;
import static com.jalvibex.palette.converter.json.PaletteJsonUtil.applyIfNumber;
import static com.jalvibex.palette.converter.json.PaletteJsonUtil.asList;
import static com.jalvibex.palette.converter.json.PaletteJsonUtil.asStringList;
import static com.jalvibex.palette.converter.json.PaletteJsonUtil.asStringSet;
import static com.jalvibex.palette.converter.json.PaletteJsonUtil.setArrayNodeIfNotEmpty;
import static com.jalvibex.palette.converter.json.PaletteJsonUtil.setBooleanIfNotEmpty;
import static com.jalvibex.palette.converter.json.PaletteJsonUtil.setBooleanIfNotNull;
import static com.jalvibex.palette.converter.json.PaletteJsonUtil.setIfNotEmpty;
import static com.jalvibex.palette.converter.json.PaletteJsonUtil.setIfNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.palette.converter.json.JsonConverter;
import com.jalvibex.palette.converter.json.PaletteConstants;
import com.jalvibex.palette.model.property.BasePropertyValidationRule;
import com.jalvibex.palette.model.property.ExpressionRule;
import com.jalvibex.palette.model.property.LengthRule;
import com.jalvibex.palette.model.property.NamedRule;
import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.property.RangeRule;
import com.jalvibex.palette.model.property.RequiredSubPropertyRule;
import com.jalvibex.palette.model.property.ReservedWordsRule;
import com.jalvibex.palette.model.property.TrackingAnyItem;
import com.jalvibex.palette.model.property.TrackingItem;
import com.jalvibex.palette.model.property.VariableExtractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Implements PaletteConstants, so that interface's constants can be used here without
 * qualification; the only instance state is the rule converter registry below.
 */
public class PropertyJsonConverter implements PaletteConstants {

    /**
     * Compared with exact, case-sensitive equals in convertToJson to decide when a property's
     * string value is written as a JSON boolean instead of as text.
     */
    protected static final String TYPE_BOOLEAN = "Boolean";

    /**
     * Maps a validation rule id to the converter for that rule class. Because it is a HashMap, a
     * second registration under the same id replaces the first, and a lookup with a null id
     * succeeds only if a null key was registered.
     */
    protected Map<String, JsonConverter<? extends BasePropertyValidationRule>> validationRuleConverters = new HashMap<>();

    /**
     * Registers one converter for each of the six built-in rule kinds, keyed by the id constant of
     * that rule class, so both conversion directions can handle them without further setup.
     */
    public PropertyJsonConverter() {
        addValidationRuleConverter(ExpressionRule.EXPRESSION_ID, new ExpressionPropertyRuleJsonConverter());
        addValidationRuleConverter(LengthRule.LENGTH_ID, new LengthPropertyRuleJsonConverter());
        addValidationRuleConverter(NamedRule.NAMED_ID, new NamedPropertyRuleJsonConverter());
        addValidationRuleConverter(RangeRule.RANGE_ID, new RangePropertyRuleJsonConverter());
        addValidationRuleConverter(ReservedWordsRule.RESERVED_WORDS_ID, new ReservedWordsPropertyRuleJsonConverter());
        addValidationRuleConverter(RequiredSubPropertyRule.REQUIRED_SUB_PROPERTY_ID, new RequiredSubPropertyPropertyRuleJsonConverter());
    }

    /**
     * Builds a new Property from one JSON object, reading only the keys listed here and ignoring
     * all others. Every map and list field is set on each call, to null when its node is absent.
     * Nested complexItems recurse back into this method, and a validation rule whose id has no
     * registered converter makes the whole call throw IllegalStateException.
     */
    public Property convertToModel(JsonNode propertyNode) {
        Property property = new Property();
        
        applyIfNotEmpty(propertyNode, "id", property::setId);
        applyIfNotEmpty(propertyNode, "type", property::setType);
        applyIfNotEmpty(propertyNode, "title", property::setTitle);
        // description is read through applyIfNotNull rather than applyIfNotEmpty, and
        // convertToJson pairs it with setIfNotNull.
        applyIfNotNull(propertyNode, "description", property::setDescription);
        applyIfNotEmpty(propertyNode, "value", property::setValue);
        applyIfNotEmpty(propertyNode, "i18n_key", property::setI18nKey);
        applyIfNotEmpty(propertyNode, "category", property::setCategory);
        applyIfNotEmpty(propertyNode, "editCategory", property::setEditCategory);
        applyIfNotEmpty(propertyNode, "group", property::setGroup);

        applyIfNotEmpty(propertyNode, "xmlName", property::setXmlName);
        applyIfNotEmpty(propertyNode, "path", property::setPath);
        // path returns a MissingNode rather than Java null for an absent key, and the as...
        // helpers test for exactly that case.
        property.setPathMapping(asPathMapping(propertyNode.path("pathMapping")));
        
        applyIfNumber(propertyNode, "length", property::setLength);
        
        // refToView accepts either an array or a single string. A single string is added to the
        // existing set instead of replacing it, and any other node type, including a JSON null,
        // leaves the field untouched.
        JsonNode refToView = propertyNode.path("refToView");
        if (refToView.isArray()) {
            property.setRefToView(asStringSet(refToView));
        } else if (refToView.isTextual()) {
            property.addRefToView(refToView.asText());
        }
        
        applyIfNotEmpty(propertyNode, "outputMapping", property::setOutputMapping);
        applyIfNumber(propertyNode, "index", property::setIndex);

        applyIfBoolean(propertyNode, "optional", property::setOptional);
        applyIfBoolean(propertyNode, "readonly", property::setReadOnly);
        applyIfBoolean(propertyNode, "readonly_editor", property::setReadOnlyEditor);
        applyIfBoolean(propertyNode, "unique", property::setUnique);
        applyIfBoolean(propertyNode, "visible", property::setVisible);
        applyIfBoolean(propertyNode, "constant", property::setConstant);
        applyIfBoolean(propertyNode, "designTime", property::setDesignTime);
        applyIfBoolean(propertyNode, "multilanguage", property::setMultiLanguage);
        applyIfBoolean(propertyNode, "definitionTranslation", property::setDefinitionTranslation);
        applyIfNotEmpty(propertyNode, "multiLanguageTranslationKey", property::setMultiLanguageTranslationKey);
        applyIfBoolean(propertyNode, "wrapLines", property::setWrapLines);
        applyIfBoolean(propertyNode, "expressionWrapper", property::setExpressionWrapper);
        applyIfNotEmpty(propertyNode, "runtime_value", property::setRuntimeValue);
        applyIfBoolean(propertyNode, "runtime", property::setRuntime);

        applyIfBoolean(propertyNode, "exportToXml", property::setExportToXml);
        applyIfBoolean(propertyNode, "exportAsExtensionElement", property::setExportAsExtensionElement);
        applyIfBoolean(propertyNode, "exportAsFieldExtension", property::setExportAsFieldExtension);
        applyIfBoolean(propertyNode, "enableConditionBuilder", property::setEnableConditionBuilder);

        // asVariableExtractor returns an object for any present node, so even "variableExtractor":
        // null produces a non-null VariableExtractor.
        property.setVariableExtractor(asVariableExtractor(propertyNode.path("variableExtractor")));

        property.setDependency(asDependency(propertyNode.path("dependency")));
        applyIfNotEmpty(propertyNode, "dependencyExpression", property::setDependencyExpression);

        property.setDependencyLoad(asDependencyLoad(propertyNode.path("dependencyLoad")));
        property.setRelatedModelConfiguration(asRelatedModelConfiguration(propertyNode.path("relatedModelConfiguration")));
        applyIfNotEmpty(propertyNode, "width", property::setWidth);
        applyIfNotEmpty(propertyNode, "vtype", property::setValidationType);
        property.setItems(asItems(propertyNode.path("items")));
        applyIfBoolean(propertyNode, "fill", property::setFill);
        applyIfBoolean(propertyNode, "stroke", property::setStroke);
        property.setComplexItems(asComplexProperties(propertyNode.path("complexItems")));
        property.setTracking(asTrackingItems(propertyNode.path("tracking")));
        applyIfNotEmpty(propertyNode, "dateFormat", property::setDateFormat);
        applyIfNotEmpty(propertyNode, "restURL", property::setRestURL);
        applyIfNotEmpty(propertyNode, "restLookupURL", property::setRestLookupURL);
        applyIfNotEmpty(propertyNode, "restDataPath", property::setRestDataPath);
        applyIfNotEmpty(propertyNode, "restItemLabelPath", property::setRestItemLabelPath);
        applyIfNotEmpty(propertyNode, "restItemValuePath", property::setRestItemValuePath);
        applyIfBoolean(propertyNode, "multiselect", property::setMultiSelect);
        applyIfBoolean(propertyNode, "itemIconVisible", property::setItemIconVisible);
        applyIfBoolean(propertyNode, "select_all", property::setSelectAll);
        property.setFilter(asStringList(propertyNode.path("filter")));
        property.setSubFilter(asStringList(propertyNode.path("subFilter")));
        applyIfNotEmpty(propertyNode, "placeholder", property::setPlaceholder);
        applyIfNotEmpty(propertyNode, "modelId", property::setModelId);
        applyIfNotEmpty(propertyNode, "custompalette", property::setCustomPalette);
        // Each element is sent to the converter matching its own id through asValidationRule.
        property.setValidationRules(asList(propertyNode.path("validationRules"), this::asValidationRule));
        
        return property;
    }

    /**
     * Flattens an object's fields into a HashMap of strings, so the JSON key order is not kept on
     * a later write. asText(null) returns null only for a JSON null, which drops that key; numbers
     * and booleans keep their text form, and a nested object or array becomes an empty string. For
     * example, {"a": 1, "b": null} becomes {a=1}. A missing or non-object node, such as an array,
     * yields null rather than an empty map.
     */
    protected Map<String, String> asPathMapping(JsonNode pathMappingNode) {
        if (pathMappingNode.isMissingNode() || !pathMappingNode.isObject()) {
            return null;
        }

        Map<String, String> pathMappingValues = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = pathMappingNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String value = field.getValue().asText(null);
            if (value != null) {
                pathMappingValues.put(field.getKey(), value);
            }
        }

        return pathMappingValues;
    }

    /**
     * Uses a LinkedHashMap, so the keys keep their JSON order when written back. Each value goes
     * through asStringList, and a key is left out when that call returns null. A missing or
     * non-object node yields null.
     */
    protected Map<String, List<String>> asDependency(JsonNode dependencyNode) {
        if (dependencyNode.isMissingNode() || !dependencyNode.isObject()) {
            return null;
        }

        Map<String, List<String>> dependencyValues = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = dependencyNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            List<String> values = asStringList(field.getValue());
            if (values != null) {
                dependencyValues.put(field.getKey(), values);
            }
        }

        return dependencyValues;
    }

    /**
     * Flattens values the same way as asPathMapping, but into a LinkedHashMap so key order
     * survives a round trip. It also checks the argument itself for null.
     */
    protected Map<String, String> asRelatedModelConfiguration(JsonNode relatedModelConfigurationNode) {
        if (relatedModelConfigurationNode == null || relatedModelConfigurationNode.isMissingNode() || !relatedModelConfigurationNode.isObject()) {
            return null;
        }

        Map<String, String> relatedModelConfigurationValues = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = relatedModelConfigurationNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String value = field.getValue().asText(null);
            if (value != null) {
                relatedModelConfigurationValues.put(field.getKey(), value);
            }
        }

        return relatedModelConfigurationValues;
    }

    /**
     * Each key holds an array whose elements are converted one by one with asDependencyLoadValue
     * through asList. A key whose list comes back null is skipped, and the LinkedHashMap keeps the
     * input key order.
     */
    protected Map<String, List<Property.DependencyLoadValue>> asDependencyLoad(JsonNode dependencyLoadNode) {
        if (dependencyLoadNode.isMissingNode() || !dependencyLoadNode.isObject()) {
            return null;
        }

        Map<String, List<Property.DependencyLoadValue>> dependencyLoad = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = dependencyLoadNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            List<Property.DependencyLoadValue> dependencyLoadValues = asList(field.getValue(), this::asDependencyLoadValue);
            if (dependencyLoadValues != null) {
                dependencyLoad.put(field.getKey(), dependencyLoadValues);
            }
        }

        return dependencyLoad;
    }

    /**
     * Only a missing node gives null; any other node, even an empty object, yields a
     * DependencyLoadValue. The JSON key restURL feeds setRestUrl, and addDependencyLoadToJson
     * writes it back under the same key.
     */
    protected Property.DependencyLoadValue asDependencyLoadValue(JsonNode dependencyLoadValueNode) {
        if (dependencyLoadValueNode.isMissingNode()) {
            return null;
        }

        Property.DependencyLoadValue loadValue = new Property.DependencyLoadValue();
        applyIfNotEmpty(dependencyLoadValueNode, "refValue", loadValue::setRefValue);
        applyIfNotEmpty(dependencyLoadValueNode, "restURL", loadValue::setRestUrl);
        return loadValue;
    }

    /**
     * Returns null only when the key is absent. Iterating a JsonNode walks the elements of an
     * array, the field values of an object, or nothing for a scalar or JSON null, so "items": null
     * or "items": "x" produce an empty list. Items keep the order of the array.
     */
    protected List<Property.Item> asItems(JsonNode itemsNode) {
        if (itemsNode.isMissingNode()) {
            return null;
        }

        List<Property.Item> items = new ArrayList<>(itemsNode.size());
        for (JsonNode itemNode : itemsNode) {
            Property.Item item = new Property.Item();
            applyIfNotEmpty(itemNode, "id", item::setId);
            applyIfNotEmpty(itemNode, "title", item::setTitle);
            applyIfNotEmpty(itemNode, "value", item::setValue);
            applyIfNotEmpty(itemNode, "refToView", item::setRefToView);
            applyIfNotEmpty(itemNode, "icon", item::setIcon);
            items.add(item);
        }

        return items;
    }

    /**
     * Only an absent key gives null. configuration is read as a whole node through
     * applyIfNotEmptyNode, while the other three fields go through applyIfNotEmpty.
     */
    protected VariableExtractor asVariableExtractor(JsonNode extractorNode) {
        if (extractorNode.isMissingNode()) {
            return null;
        }

        VariableExtractor extractor = new VariableExtractor();
        applyIfNotEmpty(extractorNode, "type", extractor::setType);
        applyIfNotEmptyNode(extractorNode, "configuration", extractor::setConfiguration);
        applyIfNotEmpty(extractorNode, "nameProperty", extractor::setNameProperty);
        applyIfNotEmpty(extractorNode, "scopeProperty", extractor::setScopeProperty);
        return extractor;
    }

    /**
     * Calls convertToModel for each element, so complexItems can nest to any depth and every level
     * is decoded with the full property rules, validation rules included. As in asItems, a JSON
     * null or a scalar yields an empty list, not null.
     */
    protected List<Property> asComplexProperties(JsonNode itemsNode) {
        if (itemsNode.isMissingNode()) {
            return null;
        }

        List<Property> properties = new ArrayList<>(itemsNode.size());
        for (JsonNode itemNode : itemsNode) {
            properties.add(convertToModel(itemNode));
        }

        return properties;
    }

    /**
     * Follows the same absent-only null rule as asItems; each element becomes one TrackingItem, in
     * array order.
     */
    protected List<TrackingItem> asTrackingItems(JsonNode itemsNode) {
        if (itemsNode.isMissingNode()) {
            return null;
        }

        List<TrackingItem> trackingItems = new ArrayList<>();
        for (JsonNode itemNode : itemsNode) {
            trackingItems.add(convertToTrackingItem(itemNode));
        }

        return trackingItems;
    }

    protected TrackingItem convertToTrackingItem(JsonNode trackingNode) {
        TrackingItem trackingItem = new TrackingItem();
        applyIfNotEmpty(trackingNode, "id", trackingItem::setId);
        applyIfNotEmpty(trackingNode, "label", trackingItem::setLabel);

        // get is used instead of path here, so an absent key arrives as Java null and has to be
        // tested next to a JSON null.
        JsonNode anyArrayNode = trackingNode.get("any");
        if (anyArrayNode == null || anyArrayNode.isNull()) {
            // Field is missing or a JSON null
            return trackingItem;
        }
        
        // For an any array this walks its elements. For an object it walks the field values, and a
        // scalar adds no entries.
        for (JsonNode anyNode : anyArrayNode) {
            TrackingAnyItem anyItem = new TrackingAnyItem();
            applyIfNotEmpty(anyNode, "id", anyItem::setId);
            trackingItem.addTrackingAnyItem(anyItem);
        }
        return trackingItem;
    }

    /**
     * Finds the converter by the rule's id text. A rule with no id gives asText(null) = null, so
     * unless a null key is registered the lookup throws IllegalStateException with a message
     * ending in "for id null". The chosen converter then reads the whole rule node.
     */
    protected BasePropertyValidationRule asValidationRule(JsonNode validationRuleNode) {
        JsonConverter<? extends BasePropertyValidationRule> converter = getValidationRuleConverter(validationRuleNode.path("id").asText(null));
        return converter.convertToModel(validationRuleNode);
    }


    /**
     * Writes the property's fields into the given node in a fixed order, and that order becomes
     * the output key order because ObjectNode keeps insertion order. Nested structures are written
     * only when they are non-null and non-empty, so an empty list read from JSON does not come
     * back out as an empty array.
     */
    public void convertToJson(ObjectNode propertyNode, Property property) {
        setIfNotEmpty(propertyNode, "id", property.getId());
        setIfNotEmpty(propertyNode, "type", property.getType());
        setIfNotEmpty(propertyNode, "title", property.getTitle());
        setIfNotNull(propertyNode, "description", property.getDescription());

        // For type "Boolean" the stored string value goes through setBooleanIfNotEmpty so it can
        // be written as a JSON boolean; every other type keeps the text. The match is exact, so a
        // type of "boolean" takes the text branch.
        if (TYPE_BOOLEAN.equals(property.getType())) {
            setBooleanIfNotEmpty(propertyNode, "value", property.getValue());
        } else {
            setIfNotEmpty(propertyNode, "value", property.getValue());
        }

        setIfNotEmpty(propertyNode, "i18n_key", property.getI18nKey());
        setIfNotEmpty(propertyNode, "category", property.getCategory());
        setIfNotEmpty(propertyNode, "editCategory", property.getEditCategory());
        setIfNotEmpty(propertyNode, "group", property.getGroup());

        setIfNotEmpty(propertyNode, "xmlName", property.getXmlName());
        setIfNotEmpty(propertyNode, "path", property.getPath());
        addPathMappingToJson(propertyNode, property.getPathMapping());
        
        setIfNotNull(propertyNode, "length", property.getLength());
        
        // A one-element set is written as a plain string, the textual form convertToModel also
        // accepts. For example, {"form1"} gives "refToView": "form1", while {"a", "b"} gives an
        // array in the set's iteration order.
        Set<String> refToView = property.getRefToView();
        if (refToView != null) {
            if (refToView.size() == 1) {
                setIfNotEmpty(propertyNode, "refToView", refToView.iterator().next());
            } else {
                setArrayNodeIfNotEmpty(propertyNode, "refToView", property::getRefToView);
            }
        }
        
        setIfNotEmpty(propertyNode, "outputMapping", property.getOutputMapping());
        setIfNotNull(propertyNode, "index", property.getIndex());

        setBooleanIfNotNull(propertyNode, "optional", property.getOptional());
        setBooleanIfNotNull(propertyNode, "readonly", property.getReadOnly());
        setBooleanIfNotNull(propertyNode, "readonly_editor", property.getReadOnlyEditor());
        setBooleanIfNotNull(propertyNode, "unique", property.getUnique());
        setBooleanIfNotNull(propertyNode, "visible", property.getVisible());
        setBooleanIfNotNull(propertyNode, "constant", property.getConstant());
        setBooleanIfNotNull(propertyNode, "designTime", property.getDesignTime());
        setBooleanIfNotNull(propertyNode, "multilanguage", property.getMultiLanguage());
        setBooleanIfNotNull(propertyNode, "definitionTranslation", property.getDefinitionTranslation());
        setIfNotEmpty(propertyNode, "multiLanguageTranslationKey", property.getMultiLanguageTranslationKey());
        setBooleanIfNotNull(propertyNode, "wrapLines", property.getWrapLines());
        setBooleanIfNotNull(propertyNode, "expressionWrapper", property.getExpressionWrapper());
        setIfNotEmpty(propertyNode, "runtime_value", property.getRuntimeValue());
        setBooleanIfNotNull(propertyNode, "runtime", property.getRuntime());

        setBooleanIfNotNull(propertyNode, "exportToXml", property.getExportToXml());
        setBooleanIfNotNull(propertyNode, "exportAsExtensionElement", property.getExportAsExtensionElement());
        setBooleanIfNotNull(propertyNode, "exportAsFieldExtension", property.getExportAsFieldExtension());
        setBooleanIfNotNull(propertyNode, "enableConditionBuilder", property.getEnableConditionBuilder());

        addVariableExtractorToJson(propertyNode, property.getVariableExtractor());

        addDependencyToJson(propertyNode, property.getDependency());
        setIfNotEmpty(propertyNode, "dependencyExpression", property.getDependencyExpression());

        addDependencyLoadToJson(propertyNode, property.getDependencyLoad());
        addRelatedModelToJson(propertyNode, property.getRelatedModelConfiguration());
        setIfNotEmpty(propertyNode, "width", property.getWidth());
        setIfNotEmpty(propertyNode, "vtype", property.getValidationType());
        addPropertyItemsToJson(propertyNode, property.getItems());
        setBooleanIfNotNull(propertyNode, "fill", property.getFill());
        setBooleanIfNotNull(propertyNode, "stroke", property.getStroke());
        // Nested properties are written by recursing into convertToJson on this same converter.
        addComplexItemsToJson(propertyNode, property.getComplexItems(), null);
        addTrackingItemsToJson(propertyNode, property.getTracking(), null);
        setIfNotEmpty(propertyNode, "dateFormat", property.getDateFormat());
        setIfNotEmpty(propertyNode, "restURL", property.getRestURL());
        setIfNotEmpty(propertyNode, "restLookupURL", property.getRestLookupURL());
        setIfNotEmpty(propertyNode, "restDataPath", property.getRestDataPath());
        setIfNotEmpty(propertyNode, "restItemLabelPath", property.getRestItemLabelPath());
        setIfNotEmpty(propertyNode, "restItemValuePath", property.getRestItemValuePath());
        setBooleanIfNotNull(propertyNode, "multiselect", property.getMultiSelect());
        setBooleanIfNotNull(propertyNode, "itemIconVisible", property.getItemIconVisible());
        setBooleanIfNotNull(propertyNode, "select_all", property.getSelectAll());
        setArrayNodeIfNotEmpty(propertyNode, "filter", property::getFilter);
        setArrayNodeIfNotEmpty(propertyNode, "subFilter", property::getSubFilter);
        setIfNotEmpty(propertyNode, "placeholder", property.getPlaceholder());
        setIfNotEmpty(propertyNode, "modelId", property.getModelId());
        setIfNotEmpty(propertyNode, "custompalette", property.getCustomPalette());
        addValidationRulesToJson(propertyNode, property.getValidationRules());
    }

    /**
     * Writes nothing unless the extractor has a type. So an extractor read from JSON without a
     * type is dropped on the way out, even if its configuration or nameProperty were set.
     */
    protected void addVariableExtractorToJson(ObjectNode propertyNode, VariableExtractor variableExtractor) {
        if (variableExtractor == null || variableExtractor.getType() == null) {
            return;
        }

        ObjectNode extractorNode = propertyNode.putObject("variableExtractor");
        setIfNotEmpty(extractorNode, "type", variableExtractor.getType());
        setIfNotEmpty(extractorNode, "configuration", variableExtractor.getConfiguration());
        setIfNotEmpty(extractorNode, "nameProperty", variableExtractor.getNameProperty());
        setIfNotEmpty(extractorNode, "scopeProperty", variableExtractor.getScopeProperty());
    }

    /**
     * Keys are written in the map's iteration order, which for a map built by asPathMapping is
     * HashMap order, not input order. ObjectNode.put with a null String writes a JSON null for
     * that key.
     */
    protected void addPathMappingToJson(ObjectNode propertyNode, Map<String, String> pathMapping) {
        if (pathMapping == null || pathMapping.isEmpty()) {
            return;
        }

        ObjectNode pathMappingJsonNode = propertyNode.putObject("pathMapping");
        for (String pathMappingKey : pathMapping.keySet()) {
            pathMappingJsonNode.put(pathMappingKey, pathMapping.get(pathMappingKey));
        }
    }

    /**
     * The dependency object is created first. Each entry is then passed to setArrayNodeIfNotEmpty
     * with a supplier of its list, keyed by the map key.
     */
    protected void addDependencyToJson(ObjectNode propertyNode, Map<String, List<String>> dependency) {
        if (dependency == null || dependency.isEmpty()) {
            return;
        }

        ObjectNode dependencyNode = propertyNode.putObject("dependency");
        for (Map.Entry<String, List<String>> entry : dependency.entrySet()) {
            setArrayNodeIfNotEmpty(dependencyNode, entry.getKey(), entry::getValue);
        }
    }

    /**
     * Entries with a null or empty list are skipped, so no empty arrays are written. The enclosing
     * object is created before that check, so a map that holds only such entries still produces
     * "dependencyLoad": {}. Each value becomes an object with refValue and restURL, the same keys
     * asDependencyLoadValue reads.
     */
    protected void addDependencyLoadToJson(ObjectNode propertyNode, Map<String, List<Property.DependencyLoadValue>> dependencyLoad) {
        if (dependencyLoad == null || dependencyLoad.isEmpty()) {
            return;
        }

        ObjectNode dependencyLoadNode = propertyNode.putObject("dependencyLoad");
        for (Map.Entry<String, List<Property.DependencyLoadValue>> entry : dependencyLoad.entrySet()) {
            List<Property.DependencyLoadValue> values = entry.getValue();
            if (values == null || values.isEmpty()) {
                continue;
            }

            ArrayNode refNode = dependencyLoadNode.putArray(entry.getKey());
            for (Property.DependencyLoadValue value : values) {
                ObjectNode loadValueNode = refNode.addObject();
                setIfNotEmpty(loadValueNode, "refValue", value.getRefValue());
                setIfNotEmpty(loadValueNode, "restURL", value.getRestUrl());
            }
        }
    }

    /**
     * Each entry goes through setIfNotEmpty in the map's iteration order. For a LinkedHashMap from
     * asRelatedModelConfiguration, that order matches the input.
     */
    protected void addRelatedModelToJson(ObjectNode propertyNode, Map<String, String> relatedModelConfiguration) {
        if (relatedModelConfiguration == null || relatedModelConfiguration.isEmpty()) {
            return;
        }

        ObjectNode relatedModelCfgNode = propertyNode.putObject("relatedModelConfiguration");
        for (Map.Entry<String, String> entry : relatedModelConfiguration.entrySet()) {
            setIfNotEmpty(relatedModelCfgNode, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes nothing for a null or empty list; otherwise each item becomes one object, in list
     * order.
     */
    protected void addPropertyItemsToJson(ObjectNode propertyNode, List<Property.Item> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        ArrayNode itemsNode = propertyNode.putArray("items");
        for (Property.Item item : items) {
            ObjectNode itemNode = itemsNode.addObject();
            addPropertyItemToJson(itemNode, item);
        }
    }

    /**
     * Writes the same five keys that asItems reads, in a different order, which affects only the
     * output key order.
     */
    protected void addPropertyItemToJson(ObjectNode itemNode, Property.Item item) {
        setIfNotEmpty(itemNode, "id", item.getId());
        setIfNotEmpty(itemNode, "value", item.getValue());
        setIfNotEmpty(itemNode, "title", item.getTitle());
        setIfNotEmpty(itemNode, "refToView", item.getRefToView());
        setIfNotEmpty(itemNode, "icon", item.getIcon());

    }

    /**
     * Each nested Property is written by calling convertToJson on this converter, so every level
     * uses the same validation rule registry.
     */
    protected void addComplexItemsToJson(ObjectNode propertyNode, List<Property> items, Function<String, PropertyJsonConverter> propertyJsonConverterProvider) {
        if (items == null || items.isEmpty()) {
            return;
        }

        ArrayNode itemsNode = propertyNode.putArray("complexItems");
        for (Property item : items) {
            ObjectNode itemNode = itemsNode.addObject();
            convertToJson(itemNode, item);
        }
    }

    /**
     * Writes one object per tracking item through convertToTrackingItemJson, and nothing at all
     * for a null or empty list.
     */
    protected void addTrackingItemsToJson(ObjectNode propertyNode, List<TrackingItem> items, Function<String, PropertyJsonConverter> propertyJsonConverterProvider) {
        if (items == null || items.isEmpty()) {
            return;
        }

        ArrayNode itemsNode = propertyNode.putArray("tracking");
        for (TrackingItem item : items) {
            ObjectNode itemNode = itemsNode.addObject();
            convertToTrackingItemJson(itemNode, item);
        }
    }

    /**
     * The any array is written only when it has entries, which mirrors convertToTrackingItem
     * accepting it as missing or null.
     */
    protected void convertToTrackingItemJson(ObjectNode itemNode, TrackingItem trackingItem) {

        setIfNotEmpty(itemNode, "id", trackingItem.getId());
        setIfNotEmpty(itemNode, "label", trackingItem.getLabel());

        if (trackingItem.getAny() == null || trackingItem.getAny().isEmpty()) {
            return;
        }

        ArrayNode anyItemsNode = itemNode.putArray("any");
        for (TrackingAnyItem anyItem : trackingItem.getAny()) {
            ObjectNode anyItemNode = anyItemsNode.addObject();
            setIfNotEmpty(anyItemNode, "id", anyItem.getId());
        }

    }

    /**
     * Each rule is written by the converter registered under its id. A rule with an unregistered
     * id throws IllegalStateException partway through the loop, after the earlier rules have
     * already been added to the array.
     */
    protected void addValidationRulesToJson(ObjectNode propertyNode, List<BasePropertyValidationRule> validationRules) {
        if (validationRules == null || validationRules.isEmpty()) {
            return;
        }

        ArrayNode validationRulesNode = propertyNode.putArray("validationRules");
       
        for (BasePropertyValidationRule validationRule : validationRules) {
            // The unchecked cast lets the rule be passed as the base type. Types line up only as
            // long as each id is registered with a converter for the rule class that carries that
            // id.
            @SuppressWarnings("unchecked")
            JsonConverter<BasePropertyValidationRule> converter = (JsonConverter<BasePropertyValidationRule>) getValidationRuleConverter(validationRule.getId());
            converter.convertToJson(validationRulesNode.addObject(), validationRule);
        }
    }

    /**
     * Checks containsKey first so that an unknown id raises IllegalStateException instead of
     * handing null back to the caller.
     */
    public JsonConverter<? extends BasePropertyValidationRule> getValidationRuleConverter(String id) {
        if (validationRuleConverters.containsKey(id)) {
            return validationRuleConverters.get(id);
        } else {
            throw new IllegalStateException("There is no validation rule converters registered for id " + id);
        }
    }

    /**
     * Returns the live map, so entries added or removed through it change the lookups of later
     * conversions.
     */
    public Map<String, JsonConverter<? extends BasePropertyValidationRule>> getValidationRuleConverters() {
        return validationRuleConverters;
    }

    /**
     * Calling again with an existing id replaces that converter, which is how callers can override
     * the defaults registered in the constructor.
     */
    public void addValidationRuleConverter(String id, JsonConverter<? extends BasePropertyValidationRule> converter) {
        validationRuleConverters.put(id, converter);
    }

    /**
     * Stores the given map itself, so the constructor's defaults are gone unless the new map
     * contains them. A null map makes every later lookup throw NullPointerException from
     * containsKey.
     */
    public void setValidationRuleConverters(Map<String, JsonConverter<? extends BasePropertyValidationRule>> validationRuleConverters) {
        this.validationRuleConverters = validationRuleConverters;
    }
}
