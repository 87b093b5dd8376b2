/*
 * Turns a design-time editor shape, held as JSON, into a form model object. processShape hands the
 * shape to addComponentShapeProperties, which fills designInfo, evaluates expression properties on
 * the shape node, copies each stencil-defined property to its model path, sets a default "type"
 * and copies component tag settings into extraSettings. Each path-based property value goes
 * through addValueUsingPath to setValueInNode, which picks a handler by the last path segment or
 * else coerces the value with resolveJsonValue. Data table cell definitions recurse through
 * processShape with the same conversion context. The class holds no instance state, only static
 * patterns and key constants.
 */
package com.jalvibex.form.editor.json.converter.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.json.shape.Shape;
import com.jalvibex.editor.json.shape.ShapesSpliterator;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.ModelConversionContext;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

public class BaseComponentStencilJsonConverter extends BaseFormJsonConverter implements FormDesignStencilJsonConverter {

    /**
     * Matches an optional minus sign, digits and an optional fraction: "3.50" and "3." match,
     * while ".5", "+3" and "1e5" do not. It is only tried after longPattern fails, so it decides
     * the DoubleNode case.
     */
    private static final Pattern doublePattern = Pattern.compile("-?\\d+(\\.\\d*)?");
    /**
     * Integer-only text such as "-42" or "007", which resolveJsonValue turns into a LongNode when
     * leading zeros are trimmed.
     */
    private static final Pattern longPattern = Pattern.compile("-?\\d+");

    /**
     * Column keys are read from each editor column item and written under the same name into the
     * model column; only show_rt differs, being read from the item but written under "show".
     */
    private static final String TABLE_COLUMN_LABEL = "label";
    private static final String TABLE_COLUMN_ID = "id";
    private static final String TABLE_COLUMN_NAME = "name";
    private static final String TABLE_COLUMN_ACCESSOR = "accessor";
    private static final String TABLE_COLUMN_ALIGNMENT = "alignment";
    private static final String TABLE_COLUMN_CLASSNAME = "className";
    private static final String TABLE_COLUMN_COMPONENT = "component";
    private static final String TABLE_COLUMN_FILTERABLE = "filterable";
    private static final String TABLE_COLUMN_FILTER_TYPE = "filterType";
    private static final String TABLE_COLUMN_FILTER_CONFIG = "filterConfig";
    private static final String TABLE_COLUMN_DISPLAY_TYPE = "displayType";
    private static final String TABLE_COLUMN_DISPLAY_SETTINGS = "displaySettings";
    private static final String TABLE_COLUMN_MAX_WIDTH = "maxWidth";
    private static final String TABLE_COLUMN_MIN_WIDTH = "minWidth";
    private static final String TABLE_COLUMN_SHOW = "show";
    private static final String TABLE_COLUMN_SHOW_RT = "show_rt";
    private static final String TABLE_COLUMN_SORTABLE = "sortable";
    private static final String TABLE_COLUMN_WIDTH = "width";
    private static final String TABLE_COLUMN_COLOR_CONFIG = "colorsConfiguration";

    /**
     * Response keys are matched case-insensitively against the editor's key/value items but always
     * written in this lower-case form.
     */
    private static final String TABLE_RESPONSE_NEXT = "next";
    private static final String TABLE_RESPONSE_PREVIOUS = "previous";
    private static final String TABLE_RESPONSE_TOTAL = "total";

    /**
     * Entry point for a shape; all work happens in addComponentShapeProperties, and
     * setDataTableColumns calls back into this method for cell child shapes.
     */
    @Override
    public void processShape(ObjectNode model, Shape shape, ShapeConversionContext context) {
        addComponentShapeProperties(model, shape, context);
    }

    protected void addComponentShapeProperties(ObjectNode model, Shape shape, ShapeConversionContext context) {
        JsonNode shapeNode = shape.shapeNode();
        // The shape node must carry a "properties" entry, because it is dereferenced without a
        // null check when the component tag is looked up below.
        JsonNode shapeNodeProperties = shapeNode.get("properties");

        // Design info is filled before evaluateExpressionProperties is called on the shape node,
        // and before addProperties, which copies runtime values onto the regular properties.
        addDesignInfo(model, shape);

        CommonJsonUtil.evaluateExpressionProperties(shapeNode);

        addProperties(model, shape, context);

        // A stencil property mapped to the path "type" wins; the stencil's tag name is only the
        // fallback when addProperties left "type" absent or null.
        if (!model.hasNonNull("type")) {
            model.put("type", determineTagName(shape));
        }

        // The component tag is read from shapeNode.properties here, while addDesignInfo reads it
        // from the top level of the shape node. withObjectProperty creates extraSettings as soon
        // as the key exists, so an empty tag still leaves an empty extraSettings object.
        if (shapeNodeProperties.has("componentTag")) {
            ObjectNode extraSettingsNode = model.withObjectProperty("extraSettings");
            String componentTag = shapeNodeProperties.get("componentTag").asText(null);
            if (StringUtils.isNotEmpty(componentTag)) {
                extraSettingsNode.put("componentTag", componentTag);

                // Project key, version and samedeployment are only copied when the component tag
                // itself is non-empty.
                if (shapeNodeProperties.has("projectKey")) {
                    String projectKey = shapeNodeProperties.get("projectKey").asText(null);
                    if (StringUtils.isNotEmpty(projectKey)) {
                        extraSettingsNode.put("projectKey", projectKey);

                    }
                }

                if (shapeNodeProperties.has("version")) {
                    String version = shapeNodeProperties.get("version").asText(null);
                    if (StringUtils.isNotEmpty(version)) {
                        extraSettingsNode.put("version", version);
                    }
                }

                if (shapeNodeProperties.has("samedeployment")) {
                    // Jackson's asBoolean gives true for the text "true" or a non-zero number and
                    // false for anything else, so the key's presence alone always writes a
                    // boolean.
                    boolean sameDeployment = shapeNodeProperties.get("samedeployment").asBoolean();
                    // Boolean false and true are written to the extra settings
                    extraSettingsNode.put("samedeployment", sameDeployment);

                }
            }
        }
    }

    /**
     * Records editor-only information under designInfo: the stencil super ids, stencil id, custom
     * stencil id, documentation, component tag data and the design values of runtime properties.
     */
    protected void addDesignInfo(ObjectNode node, Shape shape) {
        ObjectNode designInfo = node.withObjectProperty("designInfo");

        JsonNode shapeProperties = shape.shapeProperties();

        String stencilSuperId = shapeProperties.path("stencilsuperid").asText(null);
        JsonNode stencilSuperIds = shapeProperties.path("stencilsuperids");
        // A LinkedHashSet keeps first-seen order and drops duplicates: stencilsuperids ["a","b"]
        // with stencilsuperid "c" gives ["a","b","c"], while stencilsuperid "a" gives ["a","b"].
        Collection<String> stencilSuperIdsSet = new LinkedHashSet<>();
        if (!stencilSuperIds.isMissingNode()) {
            for (JsonNode id : stencilSuperIds) {
                stencilSuperIdsSet.add(id.asText());
            }
            
        }
        // Add the single stencil super id to the super ids
        if (stencilSuperId != null && !stencilSuperIdsSet.contains(stencilSuperId)) {
            stencilSuperIdsSet.add(stencilSuperId);
        }
        // The stencilSuperIds array is only written when at least one id was found.
        if (!stencilSuperIdsSet.isEmpty()) {
            ArrayNode arrayNode = designInfo.putArray("stencilSuperIds");
            for (String id : stencilSuperIdsSet) {
                arrayNode.add(id);
            }
        }
        designInfo.put("stencilId", shape.shapeStencilId());

        addStringProperty("customStencilId", "customstencilid", shapeProperties, designInfo);

        // Documentation is set in design info
        JsonNode docProperty = shapeProperties.get("documentation");
        // The attributes object is created only when there is non-empty documentation to store.
        if (docProperty != null && !docProperty.isNull()) {
            String documentationValue = docProperty.asText();
            if (StringUtils.isNotEmpty(documentationValue)) {
                designInfo.withObjectProperty("attributes").put("documentation", documentationValue);
            }
        }

        JsonNode shapeNode = shape.shapeNode();
        // Unlike addComponentShapeProperties, these keys are read from the top level of the shape
        // node, and the results go into designInfo rather than extraSettings.
        if (shapeNode.has("componentTag")) {
            String componentTag = shapeNode.get("componentTag").asText(null);
            if (StringUtils.isNotEmpty(componentTag)) {
                designInfo.put("componentTag", componentTag);
                if (shapeNode.has("projectKey")) {
                    String projectKey = shapeNode.get("projectKey").asText(null);
                    if (StringUtils.isNotEmpty(projectKey)) {
                        designInfo.put("projectKey", projectKey);

                    }
                }

                if (shapeNode.has("version")) {
                    String version = shapeNode.get("version").asText(null);
                    if (StringUtils.isNotEmpty(version)) {
                        designInfo.put("version", version);
                    }
                }
            }
        }

        // If a property is runtime, then keep the design value in the design info
        // The runtime value will be set on the regular property
        for (Map.Entry<String, Property> entry : shape.shapeStencilProperties().entrySet()) {
            String propertyId = entry.getKey();
            Property property = entry.getValue();
            // Only stencil properties flagged as runtime are considered; other properties never
            // reach designInfo.attributes.
            if (Boolean.TRUE.equals(property.getRuntime())) {
                String runtimeValue = getPropertyValue(propertyId + "-run", shapeProperties).asText(null);
                if (StringUtils.isNotEmpty(runtimeValue)) {
                    String designValue = getPropertyValue(propertyId, shapeProperties).asText(null);
                    // The design value is kept only when both values are non-empty and differ. For
                    // example, label "Name" with label-run "{{user}}" stores attributes.label =
                    // "Name", while addProperties puts "{{user}}" on the regular label.
                    if (StringUtils.isNotEmpty(designValue) && !runtimeValue.equals(designValue)) {
                        designInfo.withObjectProperty("attributes").put(propertyId, designValue);
                    }
                }
            }
        }
    }

    /**
     * Copies the x and y of one named position from the shape bounds. putObject replaces any
     * existing object of that name, and the position object is created even if neither coordinate
     * is numeric.
     */
    protected void addBounds(String position, ObjectNode modelBounds, JsonNode shapeBounds) {
        JsonNode shapeBoundsPosition = shapeBounds.path(position);
        if (!shapeBoundsPosition.isMissingNode()) {
            ObjectNode modelBoundsPosition = modelBounds.putObject(position);

            JsonNode x = shapeBoundsPosition.path("x");
            if (x.isNumber()) {
                // asInt truncates a fractional coordinate, so 10.7 is written as 10.
                modelBoundsPosition.put("x", x.asInt());
            }

            JsonNode y = shapeBoundsPosition.path("y");
            if (y.isNumber()) {
                modelBoundsPosition.put("y", y.asInt());
            }
        }
    }

    /**
     * Works in two passes. The first writes the secondary-language and i18n-key values of
     * multi-language properties under "i18n" and collects every language-suffixed key. The second
     * walks every shape property field, skips those keys and "-run" keys, checks dependencies and
     * writes the remaining stencil properties.
     */
    protected void addProperties(ObjectNode node, Shape shape, ShapeConversionContext context) {
        ModelConversionContext modelContext = context.modelContext();

        Map<String, Property> stencilProperties = shape.shapeStencilProperties();
        JsonNode shapeProperties = shape.shapeProperties();
        // Keys collected here are skipped in the second pass, so language variants are never
        // treated as plain properties.
        Set<String> multiLanguageProperties = new HashSet<>();
        String primaryLanguageCode = modelContext.getPrimaryLanguageCode();
        Collection<String> secondaryLanguageCodes = modelContext.getSecondaryLanguageCodes();
        for (Property property : stencilProperties.values()) {
            if (Boolean.TRUE.equals(property.getMultiLanguage())) {
                // The key is lower-cased with Locale.ROOT. With id "Label", primary "en" and
                // secondary "de", the skip set gets label_en, label_en-run, label_i18n-key,
                // label_de and label_de-run.
                String propertyKey = property.getId().toLowerCase(Locale.ROOT);

                // Primary-language keys are only added to the skip set; this loop writes no value
                // for them.
                if (primaryLanguageCode != null) {
                    multiLanguageProperties.add(propertyKey + "_" + primaryLanguageCode);
                    multiLanguageProperties.add(propertyKey + "_" + primaryLanguageCode + "-run");
                }
                String i18nKeyLanguageProperty = propertyKey + "_i18n-key";
                multiLanguageProperties.add(i18nKeyLanguageProperty);
                if (StringUtils.isNotEmpty(property.getPath())) {
                    JsonNode i18nLanguageValueNode = shapeProperties.path(i18nKeyLanguageProperty);
                    // The i18n key lands under i18n.key.<path>, so path "label" gives
                    // node.i18n.key.label. Passing true lets numeric-looking text become a number.
                    addValueUsingPath(i18nLanguageValueNode, "i18n.key." + property.getPath(), node, property, shape, true, context);
                }

                for (String code : secondaryLanguageCodes) {
                    String languageProperty = propertyKey + "_" + code;
                    multiLanguageProperties.add(languageProperty);
                    multiLanguageProperties.add(languageProperty + "-run");

                    // A secondary-language run value is preferred; the design value is used when
                    // the run key is missing or null.
                    JsonNode languageValueNode = shapeProperties.path(languageProperty + "-run");
                    if (languageValueNode.isMissingNode() || languageValueNode.isNull()) {
                        languageValueNode = shapeProperties.path(languageProperty);
                    }

                    if (StringUtils.isNotEmpty(property.getPath())) {
                        addValueUsingPath(languageValueNode, "i18n." + code + "." + property.getPath(), node, property, shape, true, context);

                    } else if (property.getPathMapping() != null && !property.getPathMapping().isEmpty()) {
                        // Each mapping target gets the "i18n.<code>." prefix, so mapping {"text":
                        // "title"} for code "de" writes the language value's "text" field to
                        // i18n.de.title.
                        Map<String, String> i18nPathMappings = new LinkedHashMap<>();
                        for (Map.Entry<String, String> entry : property.getPathMapping().entrySet()) {
                            i18nPathMappings.put(entry.getKey(), "i18n." + code + "." + entry.getValue());
                        }

                        addValueUsingPathMappings(languageValueNode, i18nPathMappings, node);
                    }
                }
            }
        }

        // Numeric-looking text is coerced unless the shape sets retain-leading-zeroes to true.
        // "007" normally becomes the number 7; with the flag it stays the text "007".
        boolean trimLeadingZeros = !shapeProperties.path("retain-leading-zeroes").asBoolean(false);

        Iterator<Entry<String, JsonNode>> fields = shapeProperties.fields();
        while (fields.hasNext()) {
            Entry<String, JsonNode> field = fields.next();

            String propertyId = field.getKey();
            // "-run" keys are not written on their own; they are read at their base key as runtime
            // overrides.
            if (propertyId.endsWith("-run") || multiLanguageProperties.contains(propertyId)) {
                continue;
            }

            Property property = stencilProperties.get(propertyId);
            // Shape fields with no stencil property definition are dropped.
            if (property == null) {
                continue;
            }

            // Each dependency maps another shape property to its allowed values. The property is
            // written only if every dependency is met; the first failed one stops the check.
            Map<String, List<String>> dependencies = property.getDependency();
            boolean hasNoDependentPropertyValue = true;
            if (dependencies != null && !dependencies.isEmpty()) {
                for (Map.Entry<String, List<String>> entry : dependencies.entrySet()) {

                    boolean allValuesAllowed = false;
                    for (String entryValue : entry.getValue()) {
                        // This is a plain substring test, not a regex match: any allowed value
                        // containing ".+", ".*" or "+$" lets every non-empty dependent value pass.
                        if (entryValue.contains(".+") || entryValue.contains(".*") || entryValue.contains("+$")) {
                            allValuesAllowed = true;
                        }
                    }

                    String dependentProperty = entry.getKey();

                    String dependentPropertyValue = null;
                    JsonNode dependentPropJson = shapeProperties.path(dependentProperty);

                    // Booleans become "true" or "false", other scalars use their text, and objects
                    // or arrays are compared as their JSON string. A missing dependent gives null
                    // and takes the empty branch.
                    if (dependentPropJson.isBoolean()) {
                        dependentPropertyValue = String.valueOf(dependentPropJson.asBoolean());
                    } else if (!dependentPropJson.isObject() && !dependentPropJson.isArray()) {
                        dependentPropertyValue = dependentPropJson.asText(null);
                    } else {
                        dependentPropertyValue = dependentPropJson.toString();
                    }

                    // Example: dependency {"type": ["select","radio"]} passes for type "select"
                    // and fails for "text". An empty or missing type fails unless the list holds
                    // "" or "^$"; a wildcard entry does not cover the empty case.
                    if (StringUtils.isNotEmpty(dependentPropertyValue)) {
                        if (!allValuesAllowed && !entry.getValue().contains(dependentPropertyValue)) {
                            hasNoDependentPropertyValue = false;
                            break;
                        }
                    } else {
                        if (StringUtils.isEmpty(dependentPropertyValue) && (entry.getValue().contains("") || entry.getValue().contains("^$"))) {
                            continue;
                        } else {
                            hasNoDependentPropertyValue = false;
                            break;
                        }
                    }
                }
            }

            if (hasNoDependentPropertyValue) {
                String path = property.getPath();
                // Properties without a path but with a path mapping are written by
                // addValueUsingPathMappings; properties with neither are dropped.
                if (path != null) {
                    // A run-time value will overwrite a design time value
                    JsonNode value = field.getValue();
                    JsonNode runtimeValue = getPropertyValue(propertyId + "-run", shapeProperties);
                    // The run value wins when it is a non-empty scalar, an array or an object; an
                    // empty run text leaves the design value in place.
                    if (
                            (runtimeValue.isValueNode() && StringUtils.isNotEmpty(runtimeValue.asText(null))) ||
                                    runtimeValue.isArray() || runtimeValue.isObject()
                    ) {
                        value = runtimeValue;
                    }
                    if (value != null) {
                        addValueUsingPath(value, path, node, property, shape, trimLeadingZeros, context);
                    }
                } else if (property.getPathMapping() != null && !property.getPathMapping().isEmpty()) {
                    // Only the design value is mapped here; a "-run" entry has no effect on
                    // path-mapped properties.
                    addValueUsingPathMappings(field.getValue(), property.getPathMapping(), node);
                }
            }
        }
    }

    /**
     * Missing, null and empty-text values are dropped, so the target key stays absent rather than
     * set to null or "".
     */
    protected void addValueUsingPath(JsonNode value, String path, ObjectNode node, Property property, Shape shape, boolean trimLeadingZeroes, ShapeConversionContext context) {
        if (value.isMissingNode() || value.isNull()
                || (value.isTextual() && StringUtils.isEmpty(value.textValue()))) {
            return;
        }

        if (path != null && !value.isMissingNode() && !value.isNull()) {
            // A dotted path such as "i18n.de.label" creates or reuses node.i18n and then
            // node.i18n.de, and hands "label" to setValueInNode. withObjectProperty throws if an
            // earlier write put a non-object under one of these names.
            String[] paths = path.split("\\.");

            ObjectNode targetNode = node;
            for (int i = 0; i < paths.length - 1; i++) {
                targetNode = targetNode.withObjectProperty(paths[i]);
            }
            setValueInNode(value, paths[paths.length - 1], targetNode, property, shape, trimLeadingZeroes, context);
        }
    }

    /**
     * Unlike addValueUsingPath, mapped values skip setValueInNode and resolveJsonValue, so they
     * keep their JSON type with no boolean or number coercion.
     */
    protected void addValueUsingPathMappings(JsonNode value, Map<String, String> pathMappings, ObjectNode node) {
        for (Map.Entry<String, String> entry : pathMappings.entrySet()) {

            String source = entry.getKey();
            String target = entry.getValue();

            JsonNode sourceValue = value.path(source);
            // Each mapping is checked on its own, so one empty source field skips only that
            // target.
            if (sourceValue.isMissingNode() || sourceValue.isNull()
                    || (sourceValue.isTextual() && StringUtils.isEmpty(sourceValue.asText(null)))) {
                continue;
            }

            String[] targetSplits = target.split("\\.");
            ObjectNode targetNode = node;
            for (int i = 0; i < targetSplits.length - 1; i++) {
                targetNode = targetNode.withObjectProperty(targetSplits[i]);
            }

            targetNode.set(targetSplits[targetSplits.length - 1], sourceValue);
        }
    }

    /**
     * Chooses a handler by the final path segment, and the order of checks matters. Options lists
     * are recognised first, "columns" only counts for data-table stencils or wrapped lists, and a
     * condition-builder object is recognised only when no earlier name matches. Some names are
     * matched ignoring case, while defaultValue, label and identity must match exactly.
     */
    protected void setValueInNode(JsonNode value, String propertyName, ObjectNode node, Property property, Shape shape, boolean trimLeadingZeroes, ShapeConversionContext context) {
        if (isOptionsJsonProperty(value, propertyName)) {
            setOptionsJsonProperty(value, propertyName, node);

        } else if (propertyName.equalsIgnoreCase("pageSizeOptions")) {
            setPageSizeOptions(value, propertyName, node);

        } else if (propertyName.equalsIgnoreCase("response")) {
            setDataTableResponse(value, propertyName, node);

        } else if (propertyName.equalsIgnoreCase("columns") && (
                value.hasNonNull("totalCount") ||
                        "dataTable".equals(shape.shapeStencil().getXmlTag()) ||
                        "serviceModelDataTable".equals(shape.shapeStencil().getXmlTag()) ||
                        "workQueryDataTable".equals(shape.shapeStencil().getXmlTag())
        )) {
            setDataTableColumns(value, propertyName, node, shape, context);
        } else if (propertyName.equalsIgnoreCase("size")) {
            // Size always coerces numeric text, even when the shape sets retain-leading-zeroes:
            // "010" becomes 10.
            setResolvedJsonValue(node, propertyName, resolveJsonValue(value, property, true));

        } else if (propertyName.equals("defaultValue")) {
            // defaultValue never turns digits into numbers, so "007" stays text, but "TRUE" still
            // becomes the boolean true.
            setResolvedJsonValue(node, propertyName, resolveJsonValue(value, property, false));

        } else if (propertyName.equals("label")) {
            // The label property must not be resolved, because it can otherwise be a boolean
            node.put(propertyName, value.asText(null));

        } else if (propertyName.equals("identity")) {
            // Identity re-checks its dependencies with a stricter rule than addProperties: no
            // wildcard entries, no allowance for empty values, and containers give empty text and
            // so fail.
            Map<String, List<String>> dependencies = property.getDependency();
            boolean hasNoDependentPropertyValue = true;
            if (dependencies != null && !dependencies.isEmpty()) {
                JsonNode shapeProperties = shape.shapeProperties();
                for (Map.Entry<String, List<String>> entry : dependencies.entrySet()) {
                    String dependentProperty = entry.getKey();
                    String dependentPropertyValue = shapeProperties.path(dependentProperty).asText(null);
                    if (StringUtils.isNotEmpty(dependentPropertyValue)) {
                        if (!entry.getValue().contains(dependentPropertyValue)) {
                            hasNoDependentPropertyValue = false;
                            break;
                        }
                    } else {
                        hasNoDependentPropertyValue = false;
                        break;
                    }
                }
            }
            if (hasNoDependentPropertyValue) {
                setResolvedJsonValue(node, propertyName, resolveJsonValue(value, property, trimLeadingZeroes));
            }

        } else if (propertyName.equalsIgnoreCase("actionDefinitionKey")) {
            // An object such as {"key": "k1", "name": "Approve"} is reduced to "k1"; plain text is
            // written as it is.
            if (value.hasNonNull("key")) {
                node.put(propertyName, value.path("key").asText(null));
            } else {
                node.put(propertyName, value.asText(null));
            }
        } else if (isConditionBuilderProperty(value)) {
            setConditionBuilderValue(value, propertyName, node);

        } else {
            setResolvedJsonValue(node, propertyName, resolveJsonValue(value, property, trimLeadingZeroes));
        }
    }

    /**
     * Only a MissingNode is skipped, for example a TreeView value without "key"; a Java null is
     * passed to set, which stores a JSON null.
     */
    protected void setResolvedJsonValue(ObjectNode node, String propertyName, JsonNode valueNode) {
        if (valueNode == null || !valueNode.isMissingNode()) {
            node.set(propertyName, valueNode);
        }
    }

    /**
     * Text "true" or "false" in any case becomes a boolean. With trimming, "-42" becomes the long
     * -42 and "3.50" the double 3.5, while "1e5" or " 7" stay text. Non-text scalars are returned
     * unchanged.
     */
    protected JsonNode resolveJsonValue(JsonNode node, Property property, boolean trimLeadingZeros) {
        if (node.isValueNode()) {
            if (node.isTextual()) {
                String value = node.textValue();
                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                    return (BooleanNode.valueOf(Boolean.parseBoolean(value)));
                }

                if (trimLeadingZeros) {
                    if (longPattern.matcher(value).matches()) {
                        return (LongNode.valueOf(Long.parseLong(value)));
                    } else if (doublePattern.matcher(value).matches()) {
                        return (DoubleNode.valueOf(Double.parseDouble(value)));
                    }
                }
            }
            return node;

        } else if (node.isObject()) {
            // The editor's list wrapper {"totalCount": 2, "items": [...]} is reduced to its items
            // array.
            if (node.has("items")) { // {"totalCount": 2, "items": []}
                return node.get("items");
            } else if ("TreeView".equals(property.getType())) {
                // TreeView values keep only their "key" field; a missing key gives a MissingNode,
                // which setResolvedJsonValue then skips.
                return node.path("key");
            } else {
                return node;
            }

        } else if (node.isArray()) {
            return node;
        }
        return node;
    }

    /**
     * Only options, items and staticItems in the editor's wrapper form, that is an object with a
     * non-null totalCount, use the options handler.
     */
    protected boolean isOptionsJsonProperty(JsonNode value, String propertyName) {
        if (propertyName.equalsIgnoreCase("options") || propertyName.equalsIgnoreCase("items") || propertyName.equalsIgnoreCase("staticItems")) {
            return value.hasNonNull("totalCount");
        }
        return false;
    }

    protected void setOptionsJsonProperty(JsonNode value, String propertyName, ObjectNode node) {

        for (JsonNode item : value.path("items")) {
            // withArrayProperty reuses an existing array, so options are appended. With no items,
            // no array is created and the property stays absent.
            ObjectNode option = node.withArrayProperty(propertyName).addObject();
            // An item with both name and value is reduced to those two fields as text, and any
            // other fields are dropped.
            if (item.has("name") && item.has("value")) {
                option.put("name", item.path("name").asText(null));
                option.put("value", item.path("value").asText(null));
            } else {
                // If there are keys e.g. "options": [{ "key": "xyz", "label": "something else"}] then include them.
                Iterator<Entry<String, JsonNode>> itemFields = item.fields();
                while (itemFields.hasNext()) {
                    Entry<String, JsonNode> itemField = itemFields.next();
                    String key = itemField.getKey();
                    JsonNode valueNode = itemField.getValue();

                    if (valueNode.isObject() || valueNode.isArray()) {
                        option.set(key, valueNode);

                    } else {
                        // Scalars become text, so {"key": "xyz", "order": 2} gives order "2",
                        // while nested objects and arrays are kept as they are.
                        option.put(key, valueNode.asText(null));
                    }
                }
            }
        }
    }

    protected void setPageSizeOptions(JsonNode value, String propertyName, ObjectNode node) {

        for (JsonNode item : value.path("items")) {
            JsonNode pageSize = item.path("page-size");
            // Only integer page-size nodes are kept; text such as "10" is skipped, and no array is
            // created when nothing matches.
            if (pageSize.isInt()) {
                node.withArrayProperty(propertyName).add(pageSize.asInt());
            }
        }
    }

    /**
     * putObject replaces any earlier response object, so the response object is written even when
     * no key matches. The editor may send a list of key/value items or a flat object with next,
     * previous and total fields.
     */
    protected void setDataTableResponse(JsonNode value, String propertyName, ObjectNode node) {
        final ObjectNode response = node.putObject(propertyName);
        JsonNode items = value.path("items");

        if (!items.isMissingNode()) { // responses
            items.forEach(item -> {
                if (!item.has("key") || !item.has("value")) {
                    return;
                }

                String key = item.path("key").asText();
                String valueForKey = item.path("value").asText();

                // For example, the item {"key": "NEXT", "value": "$.next"} matches
                // case-insensitively and is stored under response.next.
                if (TABLE_RESPONSE_NEXT.equalsIgnoreCase(key)) {
                    // response next changes
                    putValueIfNotEmpty(TABLE_RESPONSE_NEXT, valueForKey, response);

                } else if (TABLE_RESPONSE_PREVIOUS.equalsIgnoreCase(key)) {
                    // response previous changes
                    putValueIfNotEmpty(TABLE_RESPONSE_PREVIOUS, valueForKey, response);

                } else if (TABLE_RESPONSE_TOTAL.equalsIgnoreCase(key)) {
                    putValueIfNotEmpty(TABLE_RESPONSE_TOTAL, valueForKey, response);
                }
            });
        } else {
            addStringProperty(TABLE_RESPONSE_NEXT, TABLE_RESPONSE_NEXT, value, response);
            addStringProperty(TABLE_RESPONSE_PREVIOUS, TABLE_RESPONSE_PREVIOUS, value, response);
            addStringProperty(TABLE_RESPONSE_TOTAL, TABLE_RESPONSE_TOTAL, value, response);
        }
    }

    /**
     * putArray replaces any earlier columns array. The value may be a bare array or a wrapper with
     * "items", and each item yields one column object even if none of its fields are copied.
     */
    private void setDataTableColumns(JsonNode value, String propertyName, ObjectNode node, Shape shape, ShapeConversionContext context) {
        final ArrayNode columns = node.putArray(propertyName);

        final JsonNode editorValues;
        if (value.isArray()) {
            editorValues = value;
        } else {
            editorValues = value.path("items");
        }

        for (JsonNode item : editorValues) {
            final ObjectNode column = columns.addObject();

            putValueIfNotEmpty(TABLE_COLUMN_LABEL, item.path(TABLE_COLUMN_LABEL), column);
            putValueIfNotEmpty(TABLE_COLUMN_ID, item.path(TABLE_COLUMN_ID), column);
            putValueIfNotEmpty(TABLE_COLUMN_NAME, item.path(TABLE_COLUMN_NAME), column);
            putValueIfNotEmpty(TABLE_COLUMN_ACCESSOR, item.path(TABLE_COLUMN_ACCESSOR), column);
            putValueIfNotEmpty(TABLE_COLUMN_ALIGNMENT, item.path(TABLE_COLUMN_ALIGNMENT), column);
            putValueIfNotEmpty(TABLE_COLUMN_CLASSNAME, item.path(TABLE_COLUMN_CLASSNAME), column);
            putValueIfNotEmpty(TABLE_COLUMN_COMPONENT, item.path(TABLE_COLUMN_COMPONENT), column);

            // Filterable and sortable default to false, and show defaults to true, but only when
            // the key is missing; a key present with an empty value is left to putValueIfNotEmpty.
            final JsonNode filterable = item.path(TABLE_COLUMN_FILTERABLE);
            if (!filterable.isMissingNode()) {
                putValueIfNotEmpty(TABLE_COLUMN_FILTERABLE, filterable, column);
            } else {
                column.put(TABLE_COLUMN_FILTERABLE, false);
            }

            putValueIfNotEmpty(TABLE_COLUMN_DISPLAY_TYPE, item.path(TABLE_COLUMN_DISPLAY_TYPE), column);
            final JsonNode displaySettings = item.path(TABLE_COLUMN_DISPLAY_SETTINGS);
            if (!displaySettings.isMissingNode() && !displaySettings.isNull()) {
                column.set(TABLE_COLUMN_DISPLAY_SETTINGS, displaySettings);
            }
            putValueIfNotEmpty(TABLE_COLUMN_FILTER_TYPE, item.path(TABLE_COLUMN_FILTER_TYPE), column);
            putValueIfNotEmpty(TABLE_COLUMN_FILTER_CONFIG, item.path(TABLE_COLUMN_FILTER_CONFIG), column);
            putValueIfNotEmpty(TABLE_COLUMN_MAX_WIDTH, item.path(TABLE_COLUMN_MAX_WIDTH), column);
            putValueIfNotEmpty(TABLE_COLUMN_MIN_WIDTH, item.path(TABLE_COLUMN_MIN_WIDTH), column);
            putValueIfNotEmpty(TABLE_COLUMN_WIDTH, item.path(TABLE_COLUMN_WIDTH), column);

            // add color config data
            final JsonNode colorConfig = item.path(TABLE_COLUMN_COLOR_CONFIG);
            // Empty color configurations are skipped, and so is a scalar, since its size is zero.
            if (!colorConfig.isMissingNode() && !colorConfig.isNull() && colorConfig.size() > 0) {
                column.set(TABLE_COLUMN_COLOR_CONFIG, colorConfig);
            }

            // sortable default is false
            final JsonNode sortable = item.path(TABLE_COLUMN_SORTABLE);
            if (!sortable.isMissingNode()) {
                putValueIfNotEmpty(TABLE_COLUMN_SORTABLE, sortable, column);
            } else {
                column.put(TABLE_COLUMN_SORTABLE, false);
            }

            // show default is true
            final JsonNode show = item.path(TABLE_COLUMN_SHOW);
            if (!show.isMissingNode()) {
                putValueIfNotEmpty(TABLE_COLUMN_SHOW, show, column);
            } else {
                column.put(TABLE_COLUMN_SHOW, true);
            }
            // show_rt is written under the same "show" key after the design value, so whenever the
            // helper writes it, the runtime value replaces the design value.
            putValueIfNotEmpty(TABLE_COLUMN_SHOW, item.path(TABLE_COLUMN_SHOW_RT), column);


            // A design time "cellDefinition" with child shapes in its config is converted into a
            // "cellDefinition" whose config is a "panelMono" component holding the converted child shapes
            if (item.has("cellDefinition") && !item.get("cellDefinition").isNull()) {
                JsonNode cellDefNode = item.get("cellDefinition");
                // if we have data we can start processing it
                if (cellDefNode.has("type") && cellDefNode.has("subtype") && cellDefNode.has("config")) {
                    String cellDefType = cellDefNode.get("type").asText();
                    String cellDefSubType = cellDefNode.get("subtype").asText();
                    JsonNode cellDefConfig = cellDefNode.get("config");
                    // configuration is stored in config after existence of childShapes is checked
                    if (cellDefConfig.has("childShapes")) {
                        JsonNode cellConfigShapes = cellDefConfig.get("childShapes");
                        // configuration is there so we can add it
                        if (cellConfigShapes != null && cellConfigShapes.size() > 0) {
                            ObjectNode columnCellDef = column.putObject("cellDefinition");
                            columnCellDef.put("type", cellDefType);
                            columnCellDef.put("subtype", cellDefSubType);
                            ObjectNode columnConfigDef = columnCellDef.putObject("config");
                            columnConfigDef.put("type", "panelMono");
                            ObjectNode columnExtraSettingsDef = columnConfigDef.putObject("extraSettings");
                            ArrayNode columnChildrenDef = columnExtraSettingsDef.putArray("children");

                            for (JsonNode cellConfigShapeNode : cellConfigShapes) {
                                // fetch the shape data and convert each child shape with the process method
                                Stream<Shape> shapesStream = StreamSupport.stream(new ShapesSpliterator(shape.paletteModel(), shape.modelNode(), Collections.singleton(cellConfigShapeNode)), false);
                                shapesStream.forEach(childShape -> {
                                    ObjectNode columnItemDef = columnChildrenDef.addObject();
                                    this.processShape(columnItemDef, childShape, context);
                                });
                            }
                        }
                    }
                }
            }
            // For each language under the item's i18n, only the label is copied. For example
            // {"de": {"label": "Name"}} gives column.i18n.de.label = "Name".
            Iterator<Entry<String, JsonNode>> languageFieldIterator = item.path("i18n").fields();
            while (languageFieldIterator.hasNext()) {
                final Entry<String, JsonNode> languageField = languageFieldIterator.next();

                final String language = languageField.getKey();

                // A detached node collects the label, so a language without one adds no entry, and
                // column.i18n is created only when at least one language has a label.
                final ObjectNode languageNode = column.objectNode();
                putValueIfNotEmpty("label", languageField.getValue().path("label"), languageNode);


                if (!languageNode.isEmpty()) {
                    column.withObjectProperty("i18n").set(language, languageNode);
                }

            }
        }
    }

    /**
     * The stencil's tag is returned whenever a stencil exists, even if that tag is null. Without a
     * stencil, the xmlTag shape property is used, and "sub-form" or "multi-sub-form" in any case
     * becomes "subform".
     */
    protected String determineTagName(Shape shape) {

        Stencil stencil = shape.shapeStencil();
        if (stencil != null) {
            return stencil.getXmlTag();
        }

        String tagName = shape.shapeProperties().path("xmlTag").asText(null);
        if (tagName != null && (tagName.equalsIgnoreCase("sub-form") || tagName.equalsIgnoreCase("multi-sub-form"))) {
            return "subform";
        }
        return tagName;
    }

    protected boolean isConditionBuilderProperty(JsonNode value) {
        // An object is treated as a condition builder only if it has both "children" and "match".
        return value.has("children") && value.has("match");
    }

    /**
     * The generated expression is written as "{{expression}}", and the original builder tree is
     * kept under designInfo.conditionBuilderInfo. node is the object at the path's last segment,
     * so for path "a.b" this is node.a.designInfo.conditionBuilderInfo.b. An empty expression
     * writes nothing, leaving the property absent.
     */
    protected void setConditionBuilderValue(JsonNode value, String propertyName, ObjectNode node) {
        String expression = ConditionBuilderJsonUtil.getConditionBuilderExpression(value);
        if (!expression.isEmpty()) {
            node.put(propertyName, "{{" + expression + "}}");
            node.withObjectProperty("designInfo")
                    .withObjectProperty("conditionBuilderInfo")
                    .set(propertyName, value);

        }
    }

}
