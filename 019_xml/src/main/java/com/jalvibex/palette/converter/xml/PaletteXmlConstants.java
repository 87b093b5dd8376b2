/*
 * Names the XML elements and attributes of the palette format as string constants, grouped by the
 * part of the document they belong to. Interface fields are implicitly public static final, so the
 * converter and every Parser, which implement this interface, compare local names against them
 * unqualified. Several names serve both as element and as attribute. Some constants share one
 * string value, so a match on one also matches the other.
 */
package com.jalvibex.palette.converter.xml;

public interface PaletteXmlConstants {

    /**
     * Read as the id attribute of the palette, component-presentation, category and group
     * elements; the property package parser reads the same name through its literal value.
     */
    String ID = "id";

    // Palette
    String PALETTE = "palette";
    /**
     * Attributes of the palette element; apply-patch-to-palette holds a comma-separated value that
     * is split and trimmed into a list before it is set on the model.
     */
    String PARENT_PALETTE = "parent-palette";
    String HIDE_PARENT_PALETTE_ELEMENTS = "hide-parent-palette-elements";
    String RESOURCE_BUNDLE = "resource-bundle";
    String APPLY_PATCH_TO_PALETTE = "apply-patch-to-palette";
    String CUSTOM_PALETTE = "custompalette";

    // Definition
    String MODEL_ATTRIBUTES = "model-attributes";

    // Component Presentations
    String COMPONENT_PRESENTATIONS = "component-presentations";
    String COMPONENT_PRESENTATION = "component-presentation";
    String PRESENTATION_ID = "presentation-id";
    /**
     * Container whose child category elements become section categories; CATEGORY is also read as
     * a plain attribute of the palette element.
     */
    String CATEGORIES = "custom-categories";
    String CATEGORY = "category";
    String CUSTOM_ATTRIBUTES_GROUP = "custom-attributes-group";
    String CUSTOM_ATTRIBUTES = "custom-attributes";
    /**
     * Attribute of the component-presentations container that prefixes each icon and big-icon path
     * with a slash between them; for example icons plus task.png gives icons/task.png.
     */
    String BASE_PALETTE_ICON_PATH = "base-palette-icon-path";
    String BASE_EDITOR_VIEW_PATH = "base-editor-view-path";
    String PALETTE_ICON_PATH = "palette-icon-path";
    String PALETTE_BIG_ICON_PATH = "palette-big-icon-path";
    String PALETTE_SVG_PATH = "palette-svg-path";
    String EDITOR_VIEW_PATH = "editor-view-path";

    // Attributes
    String ATTRIBUTE_GROUPS = "attribute-groups";
    /**
     * attribute-groups wraps attribute-group children and custom-attributes wraps
     * custom-attributes-group children; both kinds feed property packages into the same model.
     */
    String ATTRIBUTE_GROUP = "attribute-group";

    // Groups
    String GROUPS = "groups";
    /**
     * A group element carries id, title, description and index attributes and holds component and
     * parentGroup children.
     */
    String GROUP = "group";

    // Stencil
    String COMPONENT = "component";
    /**
     * Unlike most names here this one is camelCase; it is matched as an element whose text is a
     * parent group id.
     */
    String PARENT_GROUP = "parentGroup";

    // Property
    String ATTRIBUTE = "attribute";
    String EXTENDS = "extends";
    String REF = "ref";
    String VALUE = "value";
    String DESCRIPTION = "description";
    String DESCRIPTION_RUN = "description_run";
    String TITLE = "title";
    String INDEX = "index";
    String TYPE = "type";
    String WIDTH = "width";
    String OPTIONAL = "optional";
    String READONLY = "readonly";
    String MULTISELECT = "multiselect";
    String FILTER = "filter";
    String URL = "url";
    String READONLY_EDITOR = "readonly-editor";
    String UNIQUE = "unique";
    String REF_TO_VIEW = "ref-to-view";
    String OUTPUT_MAPPING = "output-mapping";
    String PLACEHOLDER = "placeholder";
    String DEFAULT_LANE_ID = "default-lane-id";
    String SHORTCUT_MENU_INDEX = "shortcut-menu-index";
    String XMLTAG = "xmltag";
    String BEHAVIOUR_TYPE = "behaviour-type";
    String VISIBLE = "visible";
    String ROLES = "roles";
    String EXCLUDE_ROLES = "exclude-roles";
    String CONSTANT = "constant";
    String DATE_FORMAT = "date-format";
    String RUNTIME_VALUE = "runtime-value";
    String MULTI_LANGUAGE = "multilanguage";

    // Definition Property
    String DEFINITION_TRANSLATION = "definition-translation";
    String MULTI_LANGUAGE_TRANSLATION_KEY = "multi-language-translation-key";
    String I18N_KEY = "i18n-key";
    String EXPORT = "export";
    String EXTENSION_ELEMENT = "extension-element";
    String FIELD_EXTENSION = "field-extension";
    String ENABLE_CONDITION_BUILDER = "enable-condition-builder";
    String EXPRESSION_WRAPPER = "expressionWrapper";

    String XML_NAME = "xml-name";
    String SELECT_ALL = "select-all";
    String RUNTIME = "runtime";
    String DESIGN_TIME = "design-time";
    String WRAP_LINES = "wrap-lines";
    String PATH = "path";
    String VALIDATION_RULES = "validation-rules";
    String LENGTH = "length";
    String VALUE_PREFIX = "value_prefix";
    String VALUE_SUFFIX = "value_suffix";
    String STROKE = "stroke";
    String MODEL_ID = "model-id";
    String LOAD = "load";
    String DEPENDENCY_VALUE = "dependency-value";
    String REF_VALUE = "ref-value";
    String REST_URL = "rest-url";

    String FILL = "fill";
    String DEPENDENCY = "dependency";
    String DEPENDENCY_LOAD = "dependencyLoad";
    String VARIABLE_EXTRACTOR = "variableExtractor";
    /**
     * Shares the string type with TYPE, so both constants match the same name.
     */
    String VARIABLE_EXTRACTOR_TYPE = "type";
    String VARIABLE_EXTRACTOR_CONFIGURATION = "configuration";
    String VARIABLE_EXTRACTOR_NAME_PROPERTY = "nameProperty";
    String VARIABLE_EXTRACTOR_SCOPE_PROPERTY = "scopeProperty";
    String LAYOUT = "layout";
    String MIN_WIDTH = "min-width";
    String MIN_HEIGHT = "min-height";
    String MIN_CONTROL_WIDTH = "min-control-width";
    String MIN_CONTROL_HEIGHT = "min-control-height";
    String OFFSET_X = "offset-x";
    String OFFSET_Y = "offset-y";
    String MARGIN_TOP = "margin-top";
    String MARGIN_LEFT = "margin-left";
    String SPACING_X = "spacing-x";
    String SPACING_Y = "spacing-y";

    // Property rules
    String PATTERN = "pattern";
    String MODIFIERS = "modifiers";
    String MIN = "min";
    String MAX = "max";
    String NAME = "name";
    String SCOPE = "scope";
    String EVALUATE_SCOPE = "evaluate-scope";
    /**
     * remove-stencils is an element whose stencil-ids attribute lists ids separated by commas,
     * collected into an ordered set with duplicates dropped.
     */
    String REMOVE_STENCILS = "remove-stencils";
    String STENCIL_IDS = "stencil-ids";
    String ROLE = "role";

    // Rules
    String RULES = "rules";

    String CARDINALITY_RULES = "cardinality-rules";
    String CARDINALITY_RULE = "cardinality-rule";

    String CONNECTION_RULES = "connection-rules";
    String CONNECTION_RULE = "connection-rule";

    String CONTAINMENT_RULES = "containment-rules";
    String CONTAINMENT_RULE = "containment-rule";

    String MORPHING_RULES = "morphing-rules";
    String MORPHING_RULE = "morphing-rule";

    String LAYOUT_RULES = "layout-rules";
    String LAYOUT_RULE = "layout-rule";

    String SUBSET = "subset";

    // Categories
    String PERSPECTIVE_TITLE = "perspective-title";
    String COMPLEX_ITEM = "complex-item";
    /**
     * Same string as VTYPE.
     */
    String COMPLEX_ITEM_VTYPE = "vtype";
    String VTYPE = "vtype";
    String ITEM = "item";
    String ITEMS = "items";
    String ICON = "icon";
    String BIG_ICON = "bigIcon";
    String ITEM_ICON_VISIBLE = "item-icon-visible";
    String TRACKING_ITEM = "tracking-item";
    String LABEL = "label";

    String ANY = "any";

    String PROPERTY_RULE_EXPRESSION = "expression";
    /**
     * Same string as LENGTH.
     */
    String PROPERTY_RULE_LENGTH = "length";
    String PROPERTY_RULE_NAMED = "rule";
    String PROPERTY_RULE_RANGE = "range";
    String PROPERTY_RULE_RESERVED_WORDS = "reserved-words";
}
