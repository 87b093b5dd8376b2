/*
 * Turns a runtime form JSON model into the editor's design JSON: a root XForm node with metadata,
 * bounds and form-level properties, holding one SlotPanel whose child shapes are the form's
 * components. convertToDesignJson builds the root, then hands the rows to addFormComponents. That
 * method and addDetailsToChildNode call each other through rows, columns, layout definitions,
 * sections and button definitions. Each component's stencil is looked up in the palette held by
 * the JsonConversionContext, and its values are copied by each stencil property's dot path through
 * setAttributeValueByType. The context must carry a palette model, or the first component throws.
 */
package com.jalvibex.form.editor.json.converter.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.form.editor.json.constants.EditorJsonConstants;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;

/**
 * Implementing EditorJsonConstants lets the class use constants such as EDITOR_DATA_MODEL without
 * qualifying them.
 */
public class FormRuntimeJsonConverter implements EditorJsonConstants {

    /**
     * Every node this converter creates comes from this mapper.
     */
    protected final ObjectMapper objectMapper;
    /**
     * Built once per converter and set by reference onto each component shape in addDesignInfo, so
     * all shapes share this one array instance.
     */
    protected final JsonNode labelsNode;

    public FormRuntimeJsonConverter(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.labelsNode = initializeLabels(objectMapper);
    }

    /**
     * Builds three label entries with refs label_text, input_text and desc_text, each with the
     * same black, size 12, non-italic, non-bold style.
     */
    protected static JsonNode initializeLabels(ObjectMapper objectMapper) {
        ArrayNode labels = objectMapper.createArrayNode();
        
        addLabel(labels, "label_text");
        addLabel(labels, "input_text");
        addLabel(labels, "desc_text");
        return labels;
    }

    /**
     * Appends one label object; note the style size is stored as the string "12" while italic and
     * bold are booleans.
     */
    protected static void addLabel(ArrayNode labels, String ref) {
        ObjectNode label = labels.addObject();
        label.putObject("styles")
            .put("fill", "#000000")
            .put("size", "12")
            .put("italic", false)
            .put("bold", false);
        label.put("ref", ref);
    }
    
    /**
     * Order matters: addMetadataProperties creates "properties" with putObject, which replaces any
     * existing object. The later steps only add into it through withObjectProperty, so metadata
     * must come first or their values would be lost.
     */
    public ObjectNode convertToDesignJson(JsonNode model, String fallbackKey, ModelType modelType, 
            JsonConversionContext context) {
        
        ObjectNode modelNode = objectMapper.createObjectNode();
        
        // path returns a missing node when there is no metadata, so every metadata lookup falls
        // back to its default.
        JsonNode metadata = model.path("metadata");
        addMetadataProperties(modelNode, metadata, fallbackKey, modelType);

        // Default bounds
        addBounds(modelNode, 0, 0, 1500, 1500);
        
        // Outcomes, the outcome variable settings and the dialog size and description are copied
        // into the root properties only when present in the runtime model.
        addOutcomes(modelNode, model);
        addStringProperty("dialogSize", "dialog-size", modelNode, model);
        addStringProperty("dialogDescription", "dialog-description", modelNode, model);
        
        // The flag is written only when the runtime value reads as true; false or absent leaves
        // the property out instead of writing false.
        if (model.path("forceValidation").asBoolean(false)) {
            modelNode.withObjectProperty("properties").put("force-validation", true);
        }
        
        // The dialog title is written plainly and also per language and i18n key; see the overload
        // that takes a context.
        addI18nStringProperty("dialogTitle", "dialog-title", modelNode, model, context);
        addCustomValidations(modelNode, model);
        addDataModels(modelNode, model, context);
        addFormModelEvents(modelNode, model, context);
        
        // The root node gets exactly one child, the default panel; all form components nest inside
        // that panel rather than directly under the model.
        ArrayNode modelShapes = modelNode.putArray("childShapes");
        
        // Add default root node used by Engage as container object
        ObjectNode rootChildNode = modelShapes.addObject();
        populateDefaultRootNode(rootChildNode);
        
        JsonNode rowsArray = model.path("rows");
        // Missing, non-array or empty rows leave the panel with its empty childShapes array.
        if (rowsArray.isArray() && rowsArray.size() > 0) {
            addFormComponents(rootChildNode, (ArrayNode) rowsArray, context);
        }
        
        return modelNode;
    }
    
    /**
     * The key is taken from metadata, falling back to fallbackKey, and the name falls back to that
     * key. For example, empty metadata with fallbackKey "myForm" gives resourceId "editor_myForm"
     * and id and name "myForm".
     */
    protected void addMetadataProperties(ObjectNode modelNode, JsonNode metadata, String fallbackKey,
            ModelType modelType) {

        String key = metadata.path("key").asText(fallbackKey);
        String name = metadata.path("name").asText(key);
        // A missing design version reads as 0, which selects the older stencil set namespaces in
        // determineNamespace.
        int designVersion = metadata.path("flowableDesignVersion").asInt(0);

        modelNode.put("resourceId", "editor_" + key);

        ObjectNode shapeProperties = modelNode.putObject("properties");
        shapeProperties.put("id", key)
            .put("name", name)
            .put("stencilid", "XForm")
            .put("stencilsuperid", "XForm");
        shapeProperties.putArray("stencilsuperids").add("XForm");
        shapeProperties.put("xmlTag", "XForm")
            .put("customstencil", true);

        modelNode.putObject("stencil").put("id", "XForm");
        modelNode.putObject("stencilset")
            .put("namespace", determineNamespace(modelType, designVersion))
            .put("url", "./app/editor_stencilset")
            .put("paletteKey", determinePaletteKey(metadata, modelType));
    }

    /**
     * Chooses between two namespaces per model type by comparing the design version with 3110. For
     * example, a page at version 3110 gets the pages2.0 namespace, while a page at version 0 gets
     * the plain pages namespace; every non-page type uses the xforms pair.
     */
    protected String determineNamespace(ModelType modelType, int designVersion) {
        if (modelType == ModelType.page) {
            return designVersion >= 3110 ? "http://b3mn.org/stencilset/pages2.0#" : "http://b3mn.org/stencilset/pages#";
        } else {
            return designVersion >= 3110 ? "http://b3mn.org/stencilset/xforms2.0#" : "http://b3mn.org/stencilset/xforms#";
        }
    }

    /**
     * A non-empty palette key in the metadata wins; otherwise the default form or page palette is
     * chosen by model type.
     */
    protected String determinePaletteKey(JsonNode metadata, ModelType modelType) {
        String paletteKey = metadata.path("palette").asText(null);
        if (StringUtils.isNotEmpty(paletteKey)) {
            return paletteKey;
        }
        return modelType == ModelType.page ? "flowable-engage-page-palette" : "flowable-engage-form-palette";
    }
    
    /**
     * Replaces any existing bounds with upper-left and lower-right corner points.
     */
    protected void addBounds(ObjectNode node, int x1, int y1, int x2, int y2) {
        ObjectNode bounds = node.putObject("bounds");
        bounds.putObject("upperLeft")
            .put("x", x1)
            .put("y", y1);
        bounds.putObject("lowerRight")
            .put("x", x2)
            .put("y", y2);
    }
    
    /**
     * A present outcomes value, including an empty one, yields an outcomes object whose totalCount
     * is its size and whose items are its elements in order. JSON null or absence writes nothing.
     * Iterating a JSON object here yields its field values.
     */
    protected void addOutcomes(ObjectNode modelNode, JsonNode runtimeModel) {
        JsonNode outcomes = runtimeModel.path("outcomes");
        if (!outcomes.isMissingNode() && !outcomes.isNull()) {
            
            ObjectNode modelOutcomes = modelNode.withObjectProperty("properties").putObject("outcomes");
            modelOutcomes.put("totalCount", outcomes.size());
            ArrayNode modelOutcomeItemsArrayNode = modelOutcomes.putArray("items");

            for (JsonNode outcome : outcomes) {
                modelOutcomeItemsArrayNode.add(outcome);
            }
        }
        // The outcome variable name is copied only when it is textual.
        addStringProperty("outcomevariablename", "outcomevariablename", modelNode, runtimeModel);
        
        // Any present value is copied unchanged, so a JSON null or a non-boolean value also lands
        // in the editor property.
        JsonNode doNotCreateOutcomeVariable = runtimeModel.path("doNotCreateOutcomeVariable");
        if (!doNotCreateOutcomeVariable.isMissingNode()) {
            modelNode.withObjectProperty("properties").set("do-not-create-outcome-variable", doNotCreateOutcomeVariable);
        }
    }

    /**
     * isEmpty is true for missing nodes, empty containers and scalar values, so only a non-empty
     * array or object produces the custom-validations entry, holding the runtime node itself as
     * its items.
     */
    protected void addCustomValidations(ObjectNode modelNode, JsonNode runtimeModel) {
        JsonNode customValidations = runtimeModel.path("customValidations");
        
        if (!customValidations.isEmpty()) {
            ObjectNode modelCustomValidations = modelNode.withObjectProperty("properties").withObjectProperty("custom-validations");

            modelCustomValidations.set("items", customValidations);
            modelCustomValidations.put("totalCount", customValidations.size());
        }
    }
    
    /**
     * The runtime data model is an object keyed by model name. Each field becomes one item
     * carrying the name plus its type, dataObjectDefinitionKey and mode. Missing attributes are
     * simply omitted, because setAttributeValueByType writes nothing for missing nodes.
     */
    protected void addDataModels(ObjectNode modelNode, JsonNode runtimeModel, JsonConversionContext context) {
        JsonNode runtimeDataModels = runtimeModel.path("dataModel");
        if (!runtimeDataModels.isEmpty()) {
            ObjectNode dataModels = modelNode.withObjectProperty("properties").withObjectProperty(EDITOR_DATA_MODEL);
            
            dataModels.put("totalCount", runtimeDataModels.size());
            ArrayNode dataModelItems = dataModels.withArrayProperty("items");
            
            Iterator<Entry<String, JsonNode>> dataModelFields = runtimeDataModels.fields();
            while (dataModelFields.hasNext()) {
                Entry<String, JsonNode> dataModelField = dataModelFields.next();
                String name = dataModelField.getKey();
                JsonNode dataModel = dataModelField.getValue();
                
                ObjectNode dataModelItem = dataModelItems.addObject();
                dataModelItem.put("name", name);
                
                setAttributeValueByType(dataModelItem, dataModel.path("type"), "type", null, context);
                setAttributeValueByType(dataModelItem, dataModel.path("dataObjectDefinitionKey"), "dataObjectDefinitionKey", null, context);
                setAttributeValueByType(dataModelItem, dataModel.path("mode"), "mode", null, context);
            }
        }
    }
    
    /**
     * Each runtime event becomes one item holding whichever of id, eventType, implementationType,
     * expression and resultVariable are present, in array order, with totalCount set to the number
     * of events.
     */
    protected void addFormModelEvents(ObjectNode modelNode, JsonNode runtimeModel, JsonConversionContext context) {
        JsonNode events = runtimeModel.path("formModelEvents");
        if (!events.isEmpty()) {
            ObjectNode modelEvents = modelNode.withObjectProperty("properties").withObjectProperty("events");
            
            modelEvents.put("totalCount", events.size());
            ArrayNode modelEventItems = modelEvents.withArrayProperty("items");
            
            for (JsonNode event : events) {
                
                ObjectNode modelEventItem = modelEventItems.addObject();
                
                setAttributeValueByType(modelEventItem, event.path("id"), "id", null, context);
                setAttributeValueByType(modelEventItem, event.path("eventType"), "eventType", null, context);
                setAttributeValueByType(modelEventItem, event.path("implementationType"), "implementationType", null, context);
                setAttributeValueByType(modelEventItem, event.path("expression"), "expression", null, context);
                setAttributeValueByType(modelEventItem, event.path("resultVariable"), "resultVariable", null, context);
            }
        }
    }

    /**
     * Only textual runtime values are copied; numbers, booleans, objects and missing values leave
     * the editor property unset.
     */
    protected void addStringProperty(String propertyName, String editorPropertyName, ObjectNode modelNode, JsonNode runtimeModel) {
        JsonNode value = runtimeModel.path(propertyName);
        if (value.isTextual()) {
            modelNode.withObjectProperty("properties").put(editorPropertyName, value.asText());
        }
    }
    
    /**
     * Writes up to four kinds of variants. For dialogTitle with primary language "en" and
     * secondary ["de"], it writes dialog-title, dialog-title_en from i18n.en.dialogTitle,
     * dialog-title_de from i18n.de.dialogTitle, and dialog-title_i18n-key from
     * i18n.key.dialogTitle.
     */
    protected void addI18nStringProperty(String propertyName, String editorPropertyName, ObjectNode modelNode, JsonNode runtimeModel,
            JsonConversionContext context) {

        addStringProperty(propertyName, editorPropertyName, modelNode, runtimeModel); // Non-i18n
        addI18nStringProperty(propertyName, editorPropertyName, modelNode, runtimeModel, context.getPrimaryLanguageCode()); // Primary language
        for (String langCode : context.getSecondaryLanguageCodes()) {
            addI18nStringProperty(propertyName, editorPropertyName, modelNode, runtimeModel, langCode); // Secondary languages
        }
        addI18nStringProperty(propertyName, editorPropertyName, modelNode, runtimeModel, "key"); // i18n Key
    }

    /**
     * An empty or null language code writes nothing. The value is read from i18n.<langCode> before
     * the code "key" is renamed to the suffix "i18n-key", so the lookup still uses the runtime
     * "key" entry.
     */
    protected void addI18nStringProperty(String propertyName, String editorPropertyName, ObjectNode modelNode,
            JsonNode runtimeModel, String langCode) {
        
        if (StringUtils.isNotEmpty(langCode)) {
            JsonNode langValue = runtimeModel.path("i18n").path(langCode);
            if (langCode.equals("key")) {
                langCode = "i18n-key";
            }
            addStringProperty(propertyName, editorPropertyName + "_" + langCode, modelNode, langValue);
        }
    }

    /**
     * Builds the fixed container panel with id panel1 and bounds from (50,50) to (1050,960). Its
     * empty childShapes array is later reused by addFormComponents through withArrayProperty.
     */
    protected void populateDefaultRootNode(ObjectNode slotPanelNode) {
        slotPanelNode.put("resourceId", "panel1");
        addBounds(slotPanelNode, 50, 50, 1050, 960);

        slotPanelNode.putObject("stencil").put("id", "SlotPanel");
        
        ObjectNode propertiesNode = slotPanelNode.putObject("properties");
        propertiesNode.put("id", "panel1");
        propertiesNode.put("stencilid", "SlotPanel");
        propertiesNode.put("stencilsuperid", "SlotPanel");
        propertiesNode.putArray("stencilsuperids").add("SlotPanel");
        propertiesNode.put("xmlTag", "panel");
        propertiesNode.put("customstencil", true);
        propertiesNode.put("width", 300);
        
        slotPanelNode.putArray("childShapes");
        slotPanelNode.putArray("outgoing");
        slotPanelNode.putArray("xmlProperties");
        slotPanelNode.putArray("ssextensions");
        slotPanelNode.putObject("pathProperties");
        slotPanelNode.putArray("dockers");
    }

    /**
     * Rows are numbered from 1 within each call, so nested layouts, sections and buttons restart
     * at row 1. An entry with cols yields one shape per typed column. Any other entry is itself
     * one component at column 1.
     */
    protected void addFormComponents(ObjectNode parentNode, ArrayNode rowsOrSectionsArray, JsonConversionContext attributesCache) {
        ArrayNode childShapes = parentNode.withArrayProperty("childShapes");

        int row = 0;
        for (JsonNode rowOrSectionNode : rowsOrSectionsArray) {
            row++;

            // rows with columns
            if (rowOrSectionNode.has("cols")) {
                // Columns are 1-based, and each column advances the position by its size when
                // under 12, otherwise by 1. For example, sizes 4, 4, 4 give columns 1, 5 and 9, a
                // missing size counts as 1, and size 12 puts the next column at 2.
                int col = 1;
                ArrayNode colsArray = (ArrayNode) rowOrSectionNode.get("cols");
                for (JsonNode colNode : colsArray) {
                    // A column without a type makes no shape but still advances the column
                    // position.
                    if (!StringUtils.isEmpty(colNode.path("type").asText(null))) {   
                        ObjectNode child = childShapes.addObject();
                        addDetailsToChildNode(row, col, colNode, child, attributesCache);
                    }
                    int size = colNode.path("size").asInt(1);
                    if (size < 12) {
                        col = col + size;
                    } else {
                        col++;
                    }
                }
            } else {
                ObjectNode child = childShapes.addObject();
                addDetailsToChildNode(row, 1, rowOrSectionNode, child, attributesCache);
            }
        }
    }

    /**
     * Fills one component shape. A col of -1, used for data table cell children, leaves row and
     * col out. The method copies stencil properties by path, records those paths in
     * pathProperties, and recurses into nested layout rows, sections and buttons. Condition
     * builder entries are applied last, so they replace same-named values written earlier.
     */
    protected void addDetailsToChildNode(int row, int col, JsonNode colNode, ObjectNode child, JsonConversionContext attributesCache) {
        ObjectNode pathPropertiesNode = child.withObjectProperty("pathProperties");
        ObjectNode propertiesNode = child.withObjectProperty("properties");

        if (col >= 0) {
            propertiesNode.put("row", row);
            propertiesNode.put("col", col);
        }

        child.putArray("outgoing");
        child.putArray("xmlProperties");
        child.putArray("ssextensions");
        child.putArray("dockers");
        child.putArray("childShapes");

        // Every component must carry designInfo; without it the import stops with the row and
        // column in the message, which reads -1 for data table cells.
        JsonNode designInfo = colNode.path("designInfo");
        if (designInfo.isMissingNode()) {
            throw new FlowableException(
                "Run-time form json cannot be imported as it does not have design information for form component at row: " + row + " and column: "
                    + col);
        }

        Stencil stencil = findStencil(designInfo, attributesCache);
        // The error names the most specific identifier available: customStencilId first, then
        // stencilId, then the whole designInfo.
        if (stencil == null) {
            // failed to find stencil, throw an exception with the best error message
            String customStencilId = designInfo.path("customStencilId").asText(null);
            if (StringUtils.isNotEmpty(customStencilId)) {
                throw new FlowableException("Could not find stencil for " + customStencilId);
            }
            String stencilId = designInfo.path("stencilId").asText(null);
            if (StringUtils.isNotEmpty(stencilId)) {
                throw new FlowableException("Could not find stencil for " + stencilId);
            }
            throw new FlowableException("Could not find stencil for " + designInfo);
        }
        addDesignInfo(child, propertiesNode, designInfo);

        // For each stencil property with a path, pathProperties maps the lower-cased id to that
        // path, and adds variants for runtime and multi-language properties. For id "label", path
        // "label", primary "en" and secondary ["de"], that gives label, label_en as
        // "i18n.en.label", label_de as "i18n.de.label" and label_i18n-key as "label".
        Map<String, Property> stencilProperties = findStencilProperties(stencil, attributesCache);
        for (Property property : stencilProperties.values()) {
            addProperty(propertiesNode, colNode, property, attributesCache);
            String propertyPath = property.getPath();
            if (StringUtils.isNotEmpty(propertyPath)) {
                String propertyId = property.getId().toLowerCase(Locale.ROOT); // TODO id is already lower-case?
                pathPropertiesNode.put(propertyId, propertyPath);
                if (Boolean.TRUE.equals(property.getRuntime())) {
                    pathPropertiesNode.put(propertyId + "-run", propertyPath);
                }
                if (Boolean.TRUE.equals(property.getMultiLanguage())) {
                    String primaryLanguageCode = attributesCache.getPrimaryLanguageCode();
                    if (StringUtils.isNotEmpty(primaryLanguageCode)) {
                        pathPropertiesNode.put(propertyId + "_" + primaryLanguageCode, "i18n." + primaryLanguageCode + "." + propertyPath);
                    }
                    for (String langCode : attributesCache.getSecondaryLanguageCodes()) {
                        pathPropertiesNode.put(propertyId + "_" + langCode, "i18n." + langCode + "." + propertyPath);
                    }
                    pathPropertiesNode.put(propertyId + "_i18n-key", propertyPath);
                }
            }
        }
        // The component's runtime type becomes the shape's xmlTag and its runtime id becomes the
        // shape's resourceId; both are skipped when absent.
        setAttributeValueByType(propertiesNode, colNode.path("type"), "xmlTag", null, attributesCache);
        setAttributeValueByType(child, colNode.path("id"), "resourceId", null, attributesCache);
        
        // A present size is copied, and col-span is then always written as 1.
        JsonNode sizeValue = colNode.path("size");
        if (!sizeValue.isMissingNode()) {
            setAttributeValueByType(propertiesNode, sizeValue, "size", null, attributesCache);
            propertiesNode.put("col-span", 1);
        }
        
        // Nested layout rows, sections and button definitions are converted by the same recursion,
        // so their components become child shapes of this shape rather than of the panel.
        JsonNode layoutDefinitionsRows = colNode.path("extraSettings").path("layoutDefinition").path("rows");
        if (layoutDefinitionsRows.isArray() && !layoutDefinitionsRows.isEmpty()) {
            addFormComponents(child, (ArrayNode) layoutDefinitionsRows, attributesCache);
        }
        
        JsonNode sectionsNode = colNode.path("extraSettings").path("sections");
        if (sectionsNode.isArray() && !sectionsNode.isEmpty()) {
            addFormComponents(child, (ArrayNode) sectionsNode, attributesCache);
        }

        JsonNode buttonDefinitionsNode = colNode.path("buttonDefinitions");
        if (buttonDefinitionsNode.isArray() && !buttonDefinitionsNode.isEmpty()) {
            addFormComponents(child, (ArrayNode) buttonDefinitionsNode, attributesCache);
        }
        
        // Custom components additionally get their type, component tag and project or bundle
        // details from the resolved stencil.
        if ("customComponent".equalsIgnoreCase(stencil.getXmlTag())) {
            addCustomComponentInfo(stencil, propertiesNode);
        }
        
        addConditionBuilderInfo(designInfo.path("conditionBuilderInfo"), propertiesNode);
    }

    /**
     * The stencil id is resolved by precedence, each later source overriding the earlier: the last
     * entry of stencilSuperIds, then customStencilId, then stencilId. For example, superIds
     * ["base-text","text"] with stencilId "text-2" gives stencilsuperid "text" and stencil id
     * "text-2".
     */
    protected void addDesignInfo(ObjectNode child, ObjectNode propertiesNode, JsonNode designInfo) {
        String stencilId = null;
                
        JsonNode stencilSuperIds = designInfo.path("stencilSuperIds");
        if (stencilSuperIds.isArray() && stencilSuperIds.size() > 0) {
            stencilId = stencilSuperIds.get(stencilSuperIds.size() - 1).asText();
            propertiesNode.set("stencilsuperids", stencilSuperIds);
            propertiesNode.put("stencilsuperid", stencilId);
        }
        if (designInfo.hasNonNull("customStencilId")) {
            stencilId = designInfo.get("customStencilId").asText(null);
            propertiesNode.put("customstencilid", stencilId);
            propertiesNode.put("customstencil", true);
        }
        if (designInfo.has("stencilId")) {
            stencilId = designInfo.get("stencilId").asText(null);
            propertiesNode.put("stencilid", stencilId);
        }
        if (stencilId != null) {
            child.putObject("stencil").put("id", stencilId);
        }
        if (labelsNode != null) {
            child.set("labels", labelsNode);
        }
        // Documentation is copied only when the attributes object has a non-empty documentation
        // value.
        if (designInfo.hasNonNull("attributes") && designInfo.get("attributes").hasNonNull("documentation")) {
            String documentation = designInfo.get("attributes").get("documentation").asText();
            if (StringUtils.isNotEmpty(documentation)) {
                propertiesNode.put("documentation", documentation);
            }
        }
    }
    
    /**
     * A property is filled in one of three ways: TreeView properties resolve model references,
     * path properties copy a single value, and path-mapping properties build an object from
     * several paths. A property with neither a path nor a mapping writes nothing.
     */
    protected void addProperty(ObjectNode propertiesNode, JsonNode node, Property property, JsonConversionContext context) {

        if ("TreeView".equals(property.getType())) {
            addTreeViewProperty(propertiesNode, node, property, context);
        } else if (property.getPath() != null) {
            String path = property.getPath();
            JsonNode valueNode = findValueFromPath(path, node);

            String attributeId = property.getId().toLowerCase(Locale.ROOT);
            setAttributeValueByType(propertiesNode, valueNode, attributeId, property, context);
            
            // When the condition builder holds a real condition for this path, meaning non-empty
            // children and a non-null match, that condition is stored under the plain attribute id
            // and replaces the copied value. Otherwise the plain value is also copied as "-run".
            if (Boolean.TRUE.equals(property.getEnableConditionBuilder())) {
                JsonNode conditionBuilder = node.path("designInfo").path("conditionBuilderInfo");
                JsonNode conditionNode = findValueFromPath(path, conditionBuilder);
                if (conditionNode.path("children").size() > 0 && conditionNode.hasNonNull("match")) {
                    propertiesNode.set(attributeId, conditionNode);
                } else {
                    setAttributeValueByType(propertiesNode, valueNode, attributeId + "-run", property, context);
                }
            } else if (Boolean.TRUE.equals(property.getRuntime())) {
                setAttributeValueByType(propertiesNode, valueNode, attributeId + "-run", property, context);
            }

            // For multi-language properties, the primary-language variant reuses the plain value.
            // The secondary languages and the i18n key are read from i18n.<lang>.<path> and
            // i18n.key.<path>, and only languages present in i18n are written.
            if (Boolean.TRUE.equals(property.getMultiLanguage())) {
                String primaryLanguageCode = context.getPrimaryLanguageCode();
                setAttributeValueByType(propertiesNode, valueNode, attributeId + "_" + primaryLanguageCode, property, context);
                JsonNode i18n = node.path("i18n");
                if (!i18n.isMissingNode()) {
                    for (String langCode : context.getSecondaryLanguageCodes()) {
                        JsonNode langNode = i18n.path(langCode);
                        if (!langNode.isMissingNode()) {
                            JsonNode langValueNode = findValueFromPath(path, langNode);
                            setAttributeValueByType(propertiesNode, langValueNode, attributeId + "_" + langCode, property, context);
                        }
                    }
                    
                    JsonNode i18nKeyNode = i18n.path("key");
                    if (!i18nKeyNode.isMissingNode()) {
                        JsonNode i18nKeyValue = findValueFromPath(path, i18nKeyNode);
                        setAttributeValueByType(propertiesNode, i18nKeyValue, attributeId + "_i18n-key", property, context);
                    }
                } 
            }
            
        } else if (property.getPathMapping() != null && !property.getPathMapping().isEmpty()) {
            addPropertyUsingPathMapping(propertiesNode, node, property, context);
        }
    }
    
    /**
     * Creates an object named by the lower-cased property id. Each mapping entry reads its source
     * path from the component and writes it under the mapping key, skipping sources that are
     * missing or JSON null.
     */
    protected void addPropertyUsingPathMapping(ObjectNode propertiesNode, JsonNode node, Property property, JsonConversionContext context) {
        ObjectNode targetNode = propertiesNode.putObject(property.getId().toLowerCase());

        for (Entry<String, String> entry : property.getPathMapping().entrySet()) {
            String targetProperty = entry.getKey();
            String sourcePath = entry.getValue();
            JsonNode sourceValue = findValueFromPath(sourcePath, node);
            setAttributeValueByType(targetNode, sourceValue, targetProperty, property, context);
        }
    }
    
    /**
     * With a path, a textual value is treated as a model key and resolved to an id by
     * addModelInformation, while any other value is copied as-is under "key". With a path mapping,
     * only textual sources are resolved, each under its mapping key.
     */
    protected void addTreeViewProperty(ObjectNode propertiesNode, JsonNode node, Property property, JsonConversionContext context) {
        String path = property.getPath();
        if (path != null) {
            JsonNode valueNode = findValueFromPath(path, node);
            String attributeId = property.getId().toLowerCase(Locale.ROOT);
            ObjectNode propertyNode = propertiesNode.withObjectProperty(attributeId);
            if (valueNode.isTextual()) {
                addModelInformation(property, valueNode.asText(null), propertyNode, "key", context);
            } else {
                setAttributeValueByType(propertyNode, valueNode, "key", property, context);
            }

        } else if (property.getPathMapping() != null && !property.getPathMapping().isEmpty()) {
            ObjectNode targetNode = propertiesNode.putObject(property.getId().toLowerCase());
            for (Entry<String, String> entry : property.getPathMapping().entrySet()) {
                String targetProperty = entry.getKey();
                String sourcePath = entry.getValue();
                JsonNode sourceValue = findValueFromPath(sourcePath, node);
                if (sourceValue.isTextual()) {
                    addModelInformation(property, sourceValue.asText(null), targetNode, targetProperty, context);
                }
            }
        }
    }
        
    /**
     * Walks a dot-separated path one field at a time. Any missing step yields a missing node that
     * setAttributeValueByType ignores. Because path looks up field names, segments never index
     * into arrays. For example, "extraSettings.min" reads node.extraSettings.min.
     */
    protected JsonNode findValueFromPath(String path, JsonNode node) {
        String[] elements = path.split("\\.");

        JsonNode valueNode = node;
        for (String element : elements) {
            valueNode = valueNode.path(element);
        }

        return valueNode;
    }
    
    /**
     * Copies a value by its JSON type: arrays go through checkAndBuildComplexPropertyValue,
     * integers are widened to long, and objects are set as the same node. Missing, null and other
     * value types write nothing, so absent runtime values leave the editor property unset.
     */
    protected void setAttributeValueByType(ObjectNode propertiesNode, JsonNode fieldNode, String attributeId, Property property, JsonConversionContext context) {
        if (fieldNode.isArray()) {
            propertiesNode.set(attributeId, checkAndBuildComplexPropertyValue((ArrayNode) fieldNode, attributeId, property, context));

        } else if (fieldNode.isTextual()) {
            propertiesNode.put(attributeId, fieldNode.asText());

        } else if (fieldNode.isBoolean()) {
            propertiesNode.put(attributeId, fieldNode.asBoolean());

        } else if (fieldNode.isDouble() || fieldNode.isFloat()) {
            propertiesNode.put(attributeId, fieldNode.asDouble());

        } else if (fieldNode.isLong() || fieldNode.isInt()) {
            propertiesNode.put(attributeId, fieldNode.asLong());

        } else if (fieldNode.isObject()) {
            propertiesNode.set(attributeId, fieldNode);
        }
    }

    /**
     * For arrays of objects, data table column types get cell conversion, the listed complex types
     * are wrapped as totalCount plus items, and other types pass through unchanged. Empty arrays
     * and arrays of plain values are returned unchanged, except page-size-options. For example,
     * [10,20] there becomes totalCount 2 with items [{page-size:10},{page-size:20}].
     */
    protected JsonNode checkAndBuildComplexPropertyValue(ArrayNode arrayNode, String attributeId, Property property, JsonConversionContext context) {
        JsonNode firstNode;
        if (arrayNode.size() > 0 && (firstNode = arrayNode.get(0)).isObject()) {
            if (property != null && ("datatablecolumns".equalsIgnoreCase(property.getType()) || "servicemodeldatatablecolumns".equalsIgnoreCase(property.getType()))) {
                return createDataTableColumnsValue(arrayNode, context);
            } else if (property != null && ("complex".equalsIgnoreCase(property.getType()) || "formlist".equalsIgnoreCase(property.getType()) || 
                    "datatableitems".equalsIgnoreCase(property.getType()) || "dataobjectdatatablecolumns".equalsIgnoreCase(property.getType()) ||
                    "servicemodeldatatablecolumns".equalsIgnoreCase(property.getType()) || "querydatatablecolumns".equalsIgnoreCase(property.getType()) ||
                    "initvariables".equalsIgnoreCase(property.getType()) || "complexkeyvalue".equalsIgnoreCase(property.getType()))) {
                return createComplexItemAttributeValue(arrayNode);
            } else {
                return arrayNode;
            }

        } else {
            if (attributeId.equals("page-size-options")) {
                return createSingleItemComplexAttributeValue(arrayNode, "page-size");
                
            } else {
                return arrayNode;
            }
        }
    }

    /**
     * Wraps the array as the editor's complex value, with totalCount equal to the array size and
     * the array itself as items.
     */
    protected JsonNode createComplexItemAttributeValue(ArrayNode arrayNode) {
        ObjectNode complexNode = objectMapper.createObjectNode();
        complexNode.put("totalCount", arrayNode.size());
        complexNode.set("items", arrayNode);
        return complexNode;
    }

    /**
     * Wraps each array element in its own object under itemId, keeping the order and count of the
     * input.
     */
    protected JsonNode createSingleItemComplexAttributeValue(ArrayNode arrayNode, String itemId) {
        ObjectNode complexNode = objectMapper.createObjectNode();
        complexNode.put("totalCount", arrayNode.size());
        ArrayNode complexArray = complexNode.putArray("items");
        for (int i = 0; i < arrayNode.size(); i++) {
            ObjectNode complexItemNode = complexArray.addObject();
            complexItemNode.set(itemId, arrayNode.get(i));
        }
        return complexNode;
    }
    
    /**
     * Rewrites in place on the input array each column's cellDefinition that has cell children.
     * They are converted into design shapes inside a mono panel wrapper.
     */
    protected JsonNode createDataTableColumnsValue(ArrayNode arrayNode, JsonConversionContext context) {
        // A column is converted only when its cellDefinition has type, subtype and config, and
        // config.extraSettings.children is non-null and non-empty. Any other column is left
        // untouched. The returned wrapper's items is the same array that was changed in place.
        ObjectNode complexNode = objectMapper.createObjectNode();

        for (JsonNode columnNode : arrayNode) {
            if (columnNode.has("cellDefinition")) {
                JsonNode cellDefNode = columnNode.get("cellDefinition");
                if (cellDefNode.has("type") && cellDefNode.has("subtype") && cellDefNode.has("config")) {
                    ObjectNode designCellDefNode = objectMapper.createObjectNode();
                    String cellDefType = cellDefNode.get("type").asText();
                    String cellDefSubType = cellDefNode.get("subtype").asText();
                    JsonNode cellDefConfigNode = cellDefNode.get("config");
                    if (cellDefConfigNode.has("extraSettings")) {
                        JsonNode cellDefExtraSettingsNode = cellDefConfigNode.get("extraSettings");
                        if (cellDefExtraSettingsNode.has("children")) {
                            JsonNode cellDefChildren = cellDefExtraSettingsNode.get("children");
                            if (!cellDefChildren.isNull() && cellDefChildren.size() > 0) {
                                designCellDefNode.put("type", cellDefType);
                                designCellDefNode.put("subtype", cellDefSubType);
                                ObjectNode designConfigDefNode = designCellDefNode.putObject("config");
                                ObjectNode designPropertiesDefNode = designConfigDefNode.putObject("properties");
                                designPropertiesDefNode.put("type", "cloud-panel-mono");
                                designPropertiesDefNode.put("stencilid", "cloud-panel-mono");
                                designPropertiesDefNode.put("stencilsuperid", "base-panel-mono");
                                ArrayNode stencilSuperIdArray = designPropertiesDefNode.putArray("stencilsuperids");
                                stencilSuperIdArray.add("base-panel-mono");
                                designPropertiesDefNode.put("xmlTag", "panelMono");
                                designPropertiesDefNode.put("size", 12);
                                designPropertiesDefNode.put("col", 1);
                                ObjectNode designStencilDefNode = designConfigDefNode.putObject("stencil");
                                designStencilDefNode.put("id", "cloud-panel-mono");
                                ArrayNode childShapeArray = designConfigDefNode.putArray("childShapes");
                                // Row and column -1 make addDetailsToChildNode skip row and col
                                // for cell children, which still need designInfo and a resolvable
                                // stencil.
                                for (JsonNode cellDefChildNode : cellDefChildren) {
                                    addDetailsToChildNode(-1, -1, cellDefChildNode, childShapeArray.addObject(), context);
                                }
                                ((ObjectNode) columnNode).set("cellDefinition", designCellDefNode);
                            }
                        }
                    }
                }
            }
        }
        
        // totalCount counts every column, converted or not.
        complexNode.put("totalCount", arrayNode.size());
        complexNode.set("items", arrayNode);
        return complexNode;
    }

    /**
     * The shape's type becomes the stencil id. Only the project-key, uploaded-bundle-hash and
     * installed-bundle-hash stencil values are copied, and empty ones are skipped. The project key
     * is written under both projectKey and project-key.
     */
    protected void addCustomComponentInfo(Stencil stencil, ObjectNode propertiesNode) {
        
        propertiesNode.put("type", stencil.getId());
        if (StringUtils.isNotEmpty(stencil.getComponentTag())) {
            propertiesNode.put("componentTag", stencil.getComponentTag());
        }
        for (Property stencilProperty : stencil.getProperties()) {
            if (StringUtils.isEmpty(stencilProperty.getValue())) {
                continue;
            }

            if ("project-key".equals(stencilProperty.getId())) {
                propertiesNode.put("projectKey", stencilProperty.getValue());
                propertiesNode.put("project-key", stencilProperty.getValue());
            } else if ("uploaded-bundle-hash".equals(stencilProperty.getId())) {
                propertiesNode.put("uploaded-bundle-hash", stencilProperty.getValue());
            } else if ("installed-bundle-hash".equals(stencilProperty.getId())) {
                propertiesNode.put("installed-bundle-hash", stencilProperty.getValue());
            }
        }
    }
    
    /**
     * Each condition builder entry that holds a real condition, meaning non-empty children and a
     * non-null match, is written under its own name. A missing conditionBuilderInfo yields no
     * fields and writes nothing.
     */
    protected void addConditionBuilderInfo(JsonNode conditionBuilderInfoNode, ObjectNode propertiesNode) {
        Iterator<Entry<String, JsonNode>> fields = conditionBuilderInfoNode.fields();
        while (fields.hasNext()) {
            Entry<String, JsonNode> field = fields.next();
            String attributeName = field.getKey();
            JsonNode conditionNode = field.getValue();
            if (conditionNode.path("children").size() > 0 && conditionNode.hasNonNull("match")) {
                propertiesNode.set(attributeName, conditionNode);
            }
        }
    }

    /**
     * Looks up the palette by customStencilId, then stencilId, then each stencilSuperIds entry in
     * array order, returning the first match. Without a palette model it returns null, which makes
     * addDetailsToChildNode throw.
     */
    protected Stencil findStencil(JsonNode designInfo, JsonConversionContext context) {
        
        PaletteModel paletteModel = context.getPaletteModel();
        if (paletteModel == null) {
            return null;
        }

        String customStencilId = designInfo.path("customStencilId").asText(null);
        Stencil stencil = findStencil(customStencilId, paletteModel);
        if (stencil == null) {
            String stencilId = designInfo.path("stencilId").asText(null);
            stencil = findStencil(stencilId, paletteModel);
        }
        if (stencil == null) {
            for (JsonNode stencilSuperId : designInfo.path("stencilSuperIds")) {
                stencil = findStencil(stencilSuperId.asText(null), paletteModel);
                if (stencil != null) {
                    break;
                }
            }
        }
        return stencil;
    }

    /**
     * Empty or null ids skip the palette lookup and give null.
     */
    protected Stencil findStencil(String stencilId, PaletteModel paletteModel) {
        if (StringUtils.isNotEmpty(stencilId)) {
            return paletteModel.getStencil(stencilId);
        }

        return null;
    }
    
    /**
     * Reached only after findStencil has found a stencil, which guarantees the context's palette
     * model is not null here.
     */
    protected Map<String, Property> findStencilProperties(Stencil stencil, JsonConversionContext context) {
        return context.getPaletteModel().getStencilProperties(stencil);
    }
    
    /**
     * An empty model key writes nothing. When the context knows the key for the model type taken
     * from the property's filter, the real model id is used. Otherwise the id is "importId_" plus
     * the key; for example, an unknown key "orderForm" gives id "importId_orderForm". The key
     * itself is always written under modelRefFieldName.
     */
    protected static void addModelInformation(Property property, String modelKey, ObjectNode modelRefNode, String modelRefFieldName,
            JsonConversionContext context) {

        if (StringUtils.isNotEmpty(modelKey)) {
            ModelType modelType = CommonJsonUtil.modelTypeFromFilter(property);
            if (context != null && modelType != null && context.hasModelInfoForKey(modelKey, modelType)) {
                String formIdRefValue = context.getModelInfoByKey(modelKey, modelType).getId();
                modelRefNode.put("id", formIdRefValue);
            } else {
                modelRefNode.put("id", "importId_" + modelKey);
            }
            modelRefNode.put(modelRefFieldName, modelKey);
        }
    }

}
