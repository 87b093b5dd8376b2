/*
 * Collects the JSON keys and values used for editor shapes on top of those inherited from
 * EditorConstants, so the converters share one spelling for each key.
 */
package com.jalvibex.editor.constants;

import com.jalvibex.json.common.EditorConstants;

/**
 * Non Flowable JSON properties, such as those used by the Editor.
 */
public interface EditorJsonConstants extends EditorConstants {

    // JSON TAGS
    String EDITOR_STENCIL = "stencil";

    /**
     * This is the key for a task type, and the EDITOR_TASK_TYPE_* constants below are its values;
     * dmn and case are lower-case while the rest are capitalised, and any comparison against them
     * must use the exact spelling.
     */
    String EDITOR_TASK_TYPE = "tasktype";
    String EDITOR_TASK_TYPE_HTTP = "Http";
    String EDITOR_TASK_TYPE_EMAIL = "Email";
    String EDITOR_TASK_TYPE_MANUAL = "Manual";
    String EDITOR_TASK_TYPE_RECEIVE = "Receive";
    String EDITOR_TASK_TYPE_SCRIPT = "Script";
    String EDITOR_TASK_TYPE_SEND = "Send";
    String EDITOR_TASK_TYPE_SERVICE = "Service";
    String EDITOR_TASK_TYPE_CAMEL = "Camel";
    String EDITOR_TASK_TYPE_MULE = "Mule";
    String EDITOR_TASK_TYPE_SHELL = "Shell";
    String EDITOR_TASK_TYPE_USER = "User";
    String EDITOR_TASK_TYPE_DMN = "dmn";
    String EDITOR_TASK_TYPE_CASE = "case";

    /**
     * These keys describe a shape's bounds, which hold an upper-left and a lower-right corner.
     */
    String EDITOR_BOUNDS = "bounds";
    String EDITOR_BOUNDS_LOWER_RIGHT = "lowerRight";
    String EDITOR_BOUNDS_UPPER_LEFT = "upperLeft";
    
    /**
     * These are the point and size keys, for x, y, width and height.
     */
    String EDITOR_BOUNDS_X = "x";
    String EDITOR_BOUNDS_Y = "y";
    String EDITOR_BOUNDS_WIDTH = "width";
    String EDITOR_BOUNDS_HEIGHT = "height";
    
    String EDITOR_DOCKERS = "dockers";
    String EDITOR_OUTGOING = "outgoing";

    /**
     * Note that labelrotation is all lower-case, unlike the two label keys above it.
     */
    String EDITOR_LABEL_POSITION = "labelPosition";
    String EDITOR_LABEL_DIMENSIONS = "labelDimensions";
    String EDITOR_LABEL_ROTATION = "labelrotation";

    /**
     * This key names the items list inside a general properties entry.
     */
    String EDITOR_PROPERTIES_GENERAL_ITEMS = "items";

}
