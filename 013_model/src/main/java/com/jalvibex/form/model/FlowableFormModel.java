/*
 * Holds a complete form definition as a mutable bean that implements Flowable's FormModel, so the
 * form engine can carry it and Jackson can map it to and from JSON. Rows hold the layout, and the
 * remaining fields carry outcome, dialog, format, validation, section, metadata, data-model, event
 * and translation settings. Every getter returns the stored reference and every setter stores the
 * given one without copying or checks, so a list or map passed in stays shared with the caller. A
 * property left null is dropped from the JSON output.
 */
package com.jalvibex.form.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import org.flowable.form.api.FormModel;

/**
 * With NON_NULL, an unset property is left out of the JSON entirely instead of being written as a
 * null value.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class FlowableFormModel implements FormModel {

    private static final long serialVersionUID = 1L;

    protected String formKey;
    protected List<RowDefinition> rows;
    protected List<OutcomeDefinition> outcomes;
    protected String outcomevariablename;
    /**
     * A Boolean instead of a boolean lets this, like forceValidation, stay null when not given,
     * which omits it from the JSON and keeps "unset" apart from false.
     */
    protected Boolean doNotCreateOutcomeVariable;
    protected String dialogSize;
    protected String dialogTitle;
    protected String dialogDescription;
    protected Boolean forceValidation;
    protected String defaultDateFormat;
    protected String defaultTimeFormat;
    protected String defaultNumberFormat;
    protected List<CustomValidationDefinition> customValidations;
    protected SectionDefinition section;
    protected MetadataDefinition metadata;
    /**
     * Keyed by string; the map is stored exactly as passed, so its ordering and mutability are
     * whatever the caller's map provides.
     */
    protected Map<String, FormDataModel> dataModel;
    protected List<EventDefinition> formModelEvents;
    /**
     * Two levels of string keys ending in string values; like the other collections it is kept by
     * reference and may be null.
     */
    protected Map<String, Map<String, String>> i18n;

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public List<RowDefinition> getRows() {
        return rows;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in this model and in
     * its JSON.
     */
    public void setRows(List<RowDefinition> rows) {
        this.rows = rows;
    }

    public List<OutcomeDefinition> getOutcomes() {
        return outcomes;
    }

    public void setOutcomes(List<OutcomeDefinition> outcomes) {
        this.outcomes = outcomes;
    }

    public String getOutcomevariablename() {
        return outcomevariablename;
    }

    public void setOutcomevariablename(String outcomevariablename) {
        this.outcomevariablename = outcomevariablename;
    }

    public Boolean getDoNotCreateOutcomeVariable() {
        return doNotCreateOutcomeVariable;
    }

    public void setDoNotCreateOutcomeVariable(Boolean doNotCreateOutcomeVariable) {
        this.doNotCreateOutcomeVariable = doNotCreateOutcomeVariable;
    }

    public String getDialogSize() {
        return dialogSize;
    }

    public void setDialogSize(String dialogSize) {
        this.dialogSize = dialogSize;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public String getDialogDescription() {
        return dialogDescription;
    }

    public void setDialogDescription(String dialogDescription) {
        this.dialogDescription = dialogDescription;
    }

    public Boolean getForceValidation() {
        return forceValidation;
    }

    public void setForceValidation(Boolean forceValidation) {
        this.forceValidation = forceValidation;
    }

    public String getDefaultDateFormat() {
        return defaultDateFormat;
    }

    public void setDefaultDateFormat(String defaultDateFormat) {
        this.defaultDateFormat = defaultDateFormat;
    }

    public String getDefaultTimeFormat() {
        return defaultTimeFormat;
    }

    public void setDefaultTimeFormat(String defaultTimeFormat) {
        this.defaultTimeFormat = defaultTimeFormat;
    }

    public String getDefaultNumberFormat() {
        return defaultNumberFormat;
    }

    public void setDefaultNumberFormat(String defaultNumberFormat) {
        this.defaultNumberFormat = defaultNumberFormat;
    }

    public List<CustomValidationDefinition> getCustomValidations() {
        return customValidations;
    }

    public void setCustomValidations(List<CustomValidationDefinition> customValidations) {
        this.customValidations = customValidations;
    }

    public SectionDefinition getSection() {
        return section;
    }

    public void setSection(SectionDefinition section) {
        this.section = section;
    }

    public MetadataDefinition getMetadata() {
        return metadata;
    }

    public void setMetadata(MetadataDefinition metadata) {
        this.metadata = metadata;
    }

    public Map<String, FormDataModel> getDataModel() {
        return dataModel;
    }

    public void setDataModel(Map<String, FormDataModel> dataModel) {
        this.dataModel = dataModel;
    }

    public List<EventDefinition> getFormModelEvents() {
        return formModelEvents;
    }

    public void setFormModelEvents(List<EventDefinition> formModelEvents) {
        this.formModelEvents = formModelEvents;
    }

    public Map<String, Map<String, String>> getI18n() {
        return i18n;
    }

    public void setI18n(Map<String, Map<String, String>> i18n) {
        this.i18n = i18n;
    }
}
