/*
 * Holds the JSON field names that palette converters read and write, as implicitly public static
 * final String constants. JsonConverter extends this interface, so each converter can use these
 * keys unqualified. Keys are case-sensitive JSON names, and their spellings are not uniform. Most
 * are camelCase, while some are snake_case, some all lowercase, one hyphenated and one capitalised
 * with a hyphen. A key must therefore be copied exactly rather than derived from its constant
 * name.
 */
package com.jalvibex.palette.converter.json;

public interface PaletteConstants {

    String ID = "id";

    /**
     * Unlike the camelCase keys around it, this value is capitalised and hyphenated, so a lookup
     * must match "Palette-Id" exactly.
     */
    String PALETTE_ID = "Palette-Id";
    String PARENT_PALETTE = "parentPalette";
    String SCOPE_TYPE = "scopeType";
    String RESOURCE_BUNDLES = "resourceBundles";
    String PATCH_PALETTES = "patchPalettes";

    String COMPONENT_PRESENTATIONS = "componentPresentations";
    String COMPONENT_PRESENTATION = "componentPresentation";
    String PRESENTATION_ID = "presentationId";

    String CATEGORY = "category";
    String EDIT_CATEGORY = "editCategory";

    String GROUPS = "groups";
    String GROUP = "group";
    String COMPONENT = "component";

    String ATTRIBUTE = "attribute";
    String EXTENDS = "extends";

    String REF = "ref";
    String VALUE = "value";
    String DESCRIPTION = "description";
    /**
     * Several keys use snake_case (description_run, readonly_editor, runtime_value, i18n_key,
     * select_all, value_prefix, value_suffix), so the constant's value, not a naming pattern,
     * decides the JSON name.
     */
    String DESCRIPTION_RUN = "description_run";
    String TITLE = "title";
    String INDEX = "index";
    String TYPE = "type";
    String WIDTH = "width";
    String OPTIONAL = "optional";
    String READONLY = "readonly";
    String MULTISELECT = "multiselect";
    String FILTER = "filter";
    String SUB_FILTER = "subFilter";
    String URL = "url";
    String READONLY_EDITOR = "readonly_editor";
    String UNIQUE = "unique";
    String REF_TO_VIEW = "refToView";
    String OUTPUT_MAPPING = "outputMapping";
    String PLACEHOLDER = "placeholder";
    /**
     * Written all in lowercase, as is MULTI_LANGUAGE, even though the constant names split the
     * words.
     */
    String CUSTOM_PALETTE = "custompalette";
    String FIELD_MAP = "fieldMap";
    String DEFAULT_LANE_ID = "defaultLaneId";
    String REFERENCE_LINK_PROPERTY = "referenceLinkProperty";

    String SHORTCUT_MENU_INDEX = "shortcutMenuIndex";

    String XML_TAG = "xmlTag";
    String BEHAVIOUR_TYPE = "behaviourType";

    String COMPONENT_TAG = "componentTag";
    String VISIBLE = "visible";
    String ROLES = "roles";
    String EXCLUDE_ROLES = "excludeRoles";
    String CONSTANT = "constant";
    String DATE_FORMAT = "dateFormat";
    String RUNTIME_VALUE = "runtime_value";
    String MULTI_LANGUAGE = "multilanguage";
    String DEFINITION_TRANSLATION = "definitionTranslation";
    String MULTI_LANGUAGE_TRANSLATION_KEY = "multiLanguageTranslationKey";
    String I18N_KEY = "i18n_key";
    String EXPORT = "export";
    String EXPORT_AS_EXTENSION_ELEMENT = "exportAsExtensionElement";
    String EXPORT_AS_FIELD_EXTENSION = "exportAsFieldExtension";
    String ENABLE_CONDITION_BUILDER = "enableConditionBuilder";
    String EXPRESSION_WRAPPER = "expressionWrapper";
    String VARIABLE_EXTRACTOR = "variableExtractor";
    /**
     * The JSON key is only "configuration"; the longer constant name does not appear in the JSON.
     */
    String VARIABLE_EXTRACTOR_CONFIGURATION = "configuration";
    String NAME_PROPERTY = "nameProperty";
    String SCOPE_PROPERTY = "scopeProperty";
    String XML_NAME = "xmlName";
    String SELECT_ALL = "select_all";
    String RUNTIME = "runtime";
    String DESIGN_TIME = "designTime";
    String WRAP_LINES = "wrapLines";
    String PATH = "path";
    String PATH_MAPPING = "pathMapping";
    String VALIDATION_RULES = "validationRules";
    String LENGTH = "length";
    String VALUE_PREFIX = "value_prefix";
    String VALUE_SUFFIX = "value_suffix";
    String STROKE = "stroke";
    String MODEL_ID = "modelId";
    String LOAD = "load";
    String REF_VALUE = "refValue";
    /**
     * Spelled with an uppercase URL, unlike REST_URLS below, whose key is "restUrls".
     */
    String REST_URL = "restURL";
    String REST_LOOKUP_URL = "restLookupURL";
    String REST_DATA_PATH = "restDataPath";
    String REST_ITEM_VALUE_PATH = "restItemValuePath";
    String REST_ITEM_LABEL_PATH = "restItemLabelPath";
    String FILL = "fill";
    String DEPENDENCY = "dependency";
    String DEPENDENCY_EXPRESSION = "dependencyExpression";
    String DEPENDENCY_LOAD = "dependencyLoad";
    String RELATED_MODEL_CONFIGURATION = "relatedModelConfiguration";



    String LAYOUT = "layout";
    String MIN_WIDTH = "minWidth";
    String MIN_HEIGHT = "minHeight";
    String MIN_CONTROL_WIDTH = "minControlWidth";
    String MIN_CONTROL_HEIGHT = "minControlHeight";
    String OFFSET_X = "offsetX";
    String OFFSET_Y = "offsetY";
    String MARGIN_TOP = "marginTop";
    String MARGIN_LEFT = "marginLeft";
    String SPACING_X = "spacingX";
    String SPACING_Y = "spacingY";


    String REMOVE_STENCILS = "removeStencils";
    String ADDITIONAL_PROPERTY_PACKAGES = "additionalPropertyPackages";
    String ADDITIONAL_PROPERTIES = "additionalProperties";
    /**
     * ROLE ("role") is a separate key from ROLES ("roles") above.
     */
    String ROLE = "role";
    String RULES = "rules";
    String SUBSET = "subset";
    String PERSPECTIVE_TITLE = "perspectiveTitle";

    /**
     * Hyphenated, unlike the other keys; COMPLEX_ITEMS below uses the camelCase "complexItems".
     */
    String COMPLEX_ITEM = "complex-item";
    /**
     * COMPLEX_ITEM_VTYPE and VTYPE hold the same string "vtype", so either constant reads or
     * writes the same field.
     */
    String COMPLEX_ITEM_VTYPE = "vtype";
    String VTYPE = "vtype";

    String ITEM = "item";
    String ITEMS = "items";
    String ICON = "icon";
    String BIG_ICON = "bigIcon";
    String ITEM_ICON_VISIBLE = "itemIconVisible";

    String CUSTOM_PROPERTIES = "customProperties";
    /**
     * The key is just "presentations", which is a different field from COMPONENT_PRESENTATIONS.
     */
    String PROPERTY_PRESENTATIONS = "presentations";
    String PROPERTY_PACKAGES = "propertyPackages";
    String STENCIL_PROPERTIES = "stencilProperties";
    String REST_URLS = "restUrls";
    String DEPENDENCY_REST_URLS = "dependencyRestUrls";
    String CUSTOM_CATEGORIES = "customCategories";
    String SECTION_CATEGORIES = "sectionCategories";
    String TAB_CATEGORIES = "tabCategories";
    String HIDE_PARENT_STENCILS = "hideParentStencils";
    String PROPERTIES = "properties";

    String STENCILS = "stencils";
    String PALETTE_ITEMS = "paletteItems";
    String SUBSETS = "subsets";
    String NAME = "name";
    String IS_CUSTOM = "isCustom";
    String PARENT_PALETTE_NAMESPACE = "parentPaletteNamespace";

    String COMPLEX_ITEMS = "complexItems";
    String SUPER_ID = "superId";
    /**
     * REF, REF_ID and REF_VALUE are three distinct keys ("ref", "refId", "refValue"), so using one
     * in place of another reaches a different field.
     */
    String REF_ID = "refId";
    String VIEW = "view";
    String INCLUDE_TO = "includeTo";
    String CUSTOM = "custom";
    String EXPORT_TO_XML = "exportToXml";
    String MAY_BE_ROOT = "mayBeRoot";
    String TRACKING = "tracking";
    String LABEL = "label";
    String ANY = "any";


    String NODE = "node";
    String EDGE = "edge";
    String PATTERN = "pattern";
    String MODIFIERS = "modifiers";
    String MIN = "min";
    String MAX = "max";
    String RULE_NAME = "ruleName";
    String PARAMS = "params";
    String SUB_RANGE = "subRange";
    String SCOPE = "scope";
    String EVALUATE_SCOPE = "evaluateScope";


    String PARENT_GROUPS = "parentGroups";
    String VISIBLE_IN_VIEWS = "visibleInViews";


    String BASE_PALETTE_ITEM_ID = "basePaletteItemId";
    String FAVORITE_PALETTE_ITEMS = "favoritePaletteItems";
    String QUICK_MENU = "quickMenu";


    /**
     * Singular "property" is a separate field from PROPERTIES ("properties") above.
     */
    String PROPERTY = "property";

    String MESSAGE = "message";
}
