/*
 * String values for the create, modify and view modes of a form data model.
 */
package com.jalvibex.form.model;

public interface FormDataModelModes {

    String CREATE = "create";
    String MODIFY = "modify";
    String VIEW = "view";
}
