package com.jalvibex.editor.language.json.model;

/**
 * A form reference read from element JSON: the key, the id when an object reference names one,
 * and how the reference was given.
 */
public class FormInfo {

    protected String formKey;
    protected String formId;
    protected boolean formReferenceObject;
    protected boolean staticValue;

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public boolean isFormReferenceObject() {
        return formReferenceObject;
    }

    public void setFormReferenceObject(boolean formReferenceObject) {
        this.formReferenceObject = formReferenceObject;
    }

    public boolean isStaticValue() {
        return staticValue;
    }

    public void setStaticValue(boolean staticValue) {
        this.staticValue = staticValue;
    }
}
