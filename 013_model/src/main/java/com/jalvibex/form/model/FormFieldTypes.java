/*
 * Names form component types as string constants and adds CONTAINER_TYPES, the subset of types
 * that can hold other components. Interface fields are implicitly public, static and final, so the
 * list is built once, when the interface is first initialized, and every user shares it.
 */
package com.jalvibex.form.model;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * In several places the value differs from the constant name: PASS_WORD holds "password", SUB_FORM
 * holds "subform", and WORK_USER_EVENT_LISTENER ends in "Button". The string, in its exact case as
 * in "iFrame", is the value.
 */
public interface FormFieldTypes {

    String ACCORDION = "accordion";
    String COLUMNS = "columns";
    String FLEX_LAYOUT = "flexLayout";
    String TEXT = "text";
    String TEXTAREA = "textarea";
    String NUMBER = "number";
    String DATE = "date";
    String DATA_TABLE = "dataTable";
    String BOOLEAN = "boolean";
    String LINK = "link";
    String RADIO = "radio";
    String SELECT = "select";
    String DATA_OBJECT_SELECT = "dataObjectSelect";
    String UPLOAD = "upload";
    String PDF_VIEWER = "pdfViewer";
    String GALLERIES = "galleries";
    String IMAGE = "image";
    String NEW_AUTO_COMPLETE = "newAutoComplete";
    String PANEL = "panel";
    String PASS_WORD = "password";
    String SLIDER = "slider";
    String TABS = "tabs";
    String MASTER_DETAIL = "masterDetail";
    String SUB_FORM = "subform";
    String WIZARD = "wizard";
    String IFRAME = "iFrame";
    String HR = "hr";
    String OUTCOME_BUTTON_GROUP = "outcomeButtonGroup";
    String SCRIPT_BUTTON = "scriptButton";
    String REST_BUTTON = "restButton";
    String ATTACHMENT = "attachment";
    String WORK_ACTION = "workAction";
    String WORK_INVOKE_SERVICE = "workInvokeService";
    String WORK_AGENT_BUTTON = "workAgentButton";
    String WORK_USER_EVENT_LISTENER = "workUserEventListenerButton";
    String SERVICE_MODEL_SELECT = "serviceModelSelect";
    String SERVICE_MODEL_DATA_TABLE = "serviceModelDataTable";
    String CUSTOM_COMPONENT = "customComponent";

    // List of component types which can contain other components
    Collection<String> CONTAINER_TYPES = Stream.of(ACCORDION, COLUMNS, FLEX_LAYOUT, PANEL,
            SUB_FORM, TABS, WIZARD, MASTER_DETAIL).collect(Collectors.toList());

}
