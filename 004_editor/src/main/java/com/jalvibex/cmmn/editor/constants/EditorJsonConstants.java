/*
 * Defines the string keys used in the editor's JSON model of a CMMN diagram: shape identity and
 * properties, stencil references, bounds, dockers, outgoing references, label layout, and two XML
 * namespace URI and prefix pairs. It extends EditorConstants, so any class that implements it sees
 * both sets of constants without qualification.
 */
package com.jalvibex.cmmn.editor.constants;

import com.jalvibex.json.common.EditorConstants;

public interface EditorJsonConstants extends EditorConstants {

    // Attribute keys
    String EDITOR_CHILD_SHAPES = "childShapes";
    String EDITOR_SHAPE_ID = "resourceId";
    String EDITOR_SHAPE_PROPERTIES = "properties";
    String EDITOR_STENCIL_ID_ATTRIBUTE = "stencilid";
    /**
     * Plural key, distinct from the singular EDITOR_SUPER_STENCIL_ID further down, so the two must
     * not be swapped.
     */
    String EDITOR_SUPER_STENCIL_IDS = "stencilsuperids";

    // Attribute syntax
    String EDITOR_STENCIL = "stencil";
    /**
     * Key of the id field inside the object stored under EDITOR_STENCIL, not a shape-level
     * attribute like EDITOR_STENCIL_ID_ATTRIBUTE.
     */
    String EDITOR_STENCIL_ID = "id";

    // Bounds of elements
    String EDITOR_BOUNDS = "bounds";
    String EDITOR_BOUNDS_LOWER_RIGHT = "lowerRight";
    String EDITOR_BOUNDS_UPPER_LEFT = "upperLeft";
    String EDITOR_BOUNDS_X = "x";
    String EDITOR_BOUNDS_Y = "y";
    String EDITOR_BOUNDS_WIDTH = "width";
    String EDITOR_BOUNDS_HEIGHT = "height";

    // Dockers
    String EDITOR_DOCKERS = "dockers";

    // Outgoing references
    String EDITOR_OUTGOING = "outgoing";

    String EDITOR_SUPER_STENCIL_ID = "stencilsuperid";

    // Stencil constants
    String STENCIL_CASE_TASK = "CaseTask";
    String STENCIL_PROCESS_TASK = "ProcessTask";
    String STENCIL_HUMAN_TASK = "HumanTask";
    String STENCIL_SERVICE_TASK = "ServiceTask";
    String STENCIL_HTTP_TASK = "HttpTask";
    String STENCIL_SCRIPT_TASK = "ScriptTask";
    String STENCIL_DECISION_TASK = "DecisionTask";

    String EDITOR_LABEL_POSITION = "labelPosition";
    String EDITOR_LABEL_DIMENSIONS = "labelDimensions";
    /**
     * Spelled all lower case, unlike the two label keys above it, and JSON keys are matched by
     * exact text.
     */
    String EDITOR_LABEL_ROTATION = "labelrotation";

    String EDITOR_DISPLAY_REF_IN_DIAGRAM = "display_ref_in_diagram";

    String EDITOR_PROPERTIES_GENERAL_ITEMS = "items";

    String FLOWABLE_NAMESPACE = "http://flowable.org/cmmn";
    String FLOWABLE_NAMESPACE_PREFIX = "flowable";

    String DESIGN_NAMESPACE = "http://flowable.org/design";
    String DESIGN_NAMESPACE_PREFIX = "design";

}
