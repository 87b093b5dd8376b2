/*
 * Holds the property key names shared by the form JSON converters. Most entries pair a plain key
 * used in the runtime model with an EDITOR_ key under which the design-time editor stores the same
 * value, often in kebab case or all lower case. Implementing types, such as the converters in this
 * module, read these constants unqualified.
 */
package com.jalvibex.form.editor.json.constants;

import com.jalvibex.json.common.EditorConstants;

import java.util.Locale;

public interface EditorJsonConstants extends EditorConstants {

    // Content editor
    String EDITOR_ITEMS = "items";

    // Content runtime

    String I18N = "i18n";

    // Outcome Button Group
    String OUTCOMES = "outcomes";
    String EDITOR_OUTCOMES = "outcomes";
    String OUTCOME_VARIABLE_NAME = "outcomevariablename";
    String EDITOR_OUTCOME_VARIABLE_NAME = "outcomevariablename";
    String DO_NOT_CREATE_OUTCOME_VARIABLE = "doNotCreateOutcomeVariable";
    String EDITOR_DO_NOT_CREATE_OUTCOME_VARIABLE = "do-not-create-outcome-variable";

    //Modal dialog
    String DIALOG_SIZE = "dialogSize";
    String EDITOR_DIALOG_SIZE = "dialog-size";

    String DIALOG_TITLE = "dialogTitle";
    String EDITOR_DIALOG_TITLE = "dialog-title";

    String DIALOG_DESCRIPTION = "dialogDescription";
    String EDITOR_DIALOG_DESCRIPTION = "dialog-description";

    //force validation
    String FORCE_VALIDATION = "forceValidation";
    String EDITOR_FORCE_VALIDATION = "force-validation";

    String CUSTOM_VALIDATIONS = "customValidations";
    String EDITOR_CUSTOM_VALIDATIONS = "custom-validations";


    // Form
    String DATA_MODEL = "dataModel";
    /**
     * Evaluates to "datamodel", the all-lower-case form that getPropertyValue also falls back to.
     */
    String EDITOR_DATA_MODEL = DATA_MODEL.toLowerCase(Locale.ROOT);
    
    String EVENTS = "formModelEvents";
    String EDITOR_EVENTS = "events";
}
