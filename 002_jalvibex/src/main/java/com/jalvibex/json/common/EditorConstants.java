/*
 * Shared key names and literal values for editor model JSON: shape properties, stencil ids, child
 * shapes, outcomes and data dictionary entries. The key strings for properties, stencilid,
 * stencilsuperid, stencil and id match the constants in ShapesSpliterator.
 */
package com.jalvibex.json.common;

import java.util.Arrays;
import java.util.List;

public interface EditorConstants {
    String EDITOR_SHAPE_PROPERTIES = "properties";
    String EDITOR_STENCIL_ID_ATTRIBUTE = "stencilid";
    String EDITOR_SUPER_STENCIL_ID = "stencilsuperid";
    String EDITOR_SUPER_STENCIL_IDS = "stencilsuperids";
    String EDITOR_CUSTOM_STENCIL = "customstencil";
    String EDITOR_CUSTOM_STENCIL_ID = "customstencilid";
    
    /**
     * Text values used for yes/no properties.
     */
    String PROPERTY_VALUE_YES = "Yes";
    String PROPERTY_VALUE_NO = "No";
    
    String EDITOR_SHAPE_ID = "resourceId";
    String PROPERTY_OVERRIDE_ID = "id";

    String EDITOR_CHILD_SHAPES = "childShapes";
    String EDITOR_OUTCOMES = "outcomes";
    
    String EDITOR_STENCIL = "stencil";
    String EDITOR_STENCIL_ID = "id";

    String EDITOR_DATA_CONTRACT = "dataContract";
    String EDITOR_DATA_DICTIONARY_MODELS = "dataDictionaryModels";
    String EDITOR_DATA_DICTIONARY_MODEL_KEY = "key";
    String EDITOR_DATA_DICTIONARY_MODEL_SAME_DEPLOYMENT = "sameDeployment";
    String EDITOR_DATA_DICTIONARY_VARIABLES = "variables";
    String EDITOR_DATA_DICTIONARY_VARIABLE_NAME = "name";
    String EDITOR_DATA_DICTIONARY_VARIABLE_TYPE = "type";
    
    /**
     * Every stencil-related key inside "properties". OLD_STENCIL_ATTRIBUTES is its subset without
     * stencilid and stencilsuperid. Both lists come from Arrays.asList, so they are fixed-size.
     */
    List<String> STENCIL_ATTRIBUTES = Arrays.asList(EDITOR_STENCIL_ID_ATTRIBUTE, EDITOR_SUPER_STENCIL_ID, EDITOR_SUPER_STENCIL_IDS, EDITOR_CUSTOM_STENCIL, EDITOR_CUSTOM_STENCIL_ID);
    List<String> OLD_STENCIL_ATTRIBUTES = Arrays.asList(EDITOR_SUPER_STENCIL_IDS, EDITOR_CUSTOM_STENCIL, EDITOR_CUSTOM_STENCIL_ID);
}
