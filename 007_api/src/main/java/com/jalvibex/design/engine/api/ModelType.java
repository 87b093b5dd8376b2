/*
 * Enumerates the kinds of design model, each with a numeric database code and a prefix string. A
 * static map built from values() turns a code back into a type: a null code gives bpmn and an
 * unknown code throws. matches compares types and counts a missing type as bpmn, and
 * isPackageModel defers to PackageType.
 */
package com.jalvibex.design.engine.api;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;

public enum ModelType {

    /**
     * Codes are not contiguous because 1 and 15 are unused, so fromDbCode(1) throws.
     */
    bpmn(0, "PROCESS_MODEL"),
    form(2, "FORM_MODEL"), 
    app(3, "APP_MODEL"), 
    dmn(4, "DMN_MODEL"),
    cmmn(5, "CASE_MODEL"),
    action(6, "ACTION_MODEL"),
    document(7, "DOCUMENT_MODEL"),
    user(8, "USER_MODEL"),
    page(9, "PAGE_MODEL"),
    security(10, "SECURITY_POLICY_MODEL"),
    dataObject(11, "DATA_OBJECT_MODEL"),
    template(12, "TEMPLATE_MODEL"),
    service(13, "SERVICE_MODEL"),
    liquibase(14, "LIQUIBASE_CHANGELOG_MODEL"),
    channel(16, "CHANNEL_MODEL"),
    event(17, "EVENT_MODEL"),
    decisionService(18, "DECISION_SERVICE_MODEL"),
    query(19, "QUERY_MODEL"),
    variableExtractor(20, "VARIABLE_EXTRACTOR_MODEL"),
    sequence(21, "SEQUENCE_MODEL"),
    dataDictionary(22, "DATA_DICTIONARY_MODEL"),
    palette(23, "PALETTE_MODEL"),
    sla(24, "SLA_MODEL"),
    dashboardComponent(25, "DASHBOARD_COMPONENT_MODEL"),
    plugin(26, "PLUGIN_MODEL"),
    pluginTask(27, "PLUGIN_TASK_MODEL"),

    agent(28, "AGENT"),
    knowledgeBase(29, "KNOWLEDGE_BASE"),
    masterData(30, "MASTER_DATA_MODEL")
    ;

    /**
     * Filled once in the static block. Codes must stay unique, since with a duplicate, put keeps
     * only the later constant.
     */
    private static final Map<Integer, ModelType> DB_CODE_TO_MODEL_TYPE;

    static {
        DB_CODE_TO_MODEL_TYPE = new HashMap<>();
        for (ModelType modelType : values()) {
            DB_CODE_TO_MODEL_TYPE.put(modelType.dbCode(), modelType);
        }
    }

    private final int dbCode;
    private final String idPrefix;

    ModelType(int dbCode, String idPrefix) {
        this.dbCode = dbCode;
        this.idPrefix = idPrefix;
    }

    public int dbCode() {
        return dbCode;
    }
    
    public String idPrefix() {
    	return idPrefix;
    }

    public boolean matches(BaseModel model) {
        return model != null && matches(model.getModelType());
    }

    /**
     * A null argument counts as bpmn, so bpmn.matches(null) is true and form.matches(null) is
     * false.
     */
    public boolean matches(ModelType modelType) {
        if (modelType != null) {
            return modelType == this;
        }
        return this == bpmn;
    }
    
    public String defaultVisibility() {
        return ModelVisibility.PUBLIC;
    }
    
    /**
     * True only for app and plugin, the two types held in PackageType's map.
     */
    public boolean isPackageModel() {
        return PackageType.isPackageModel(this);
    }

    /**
     * For example, fromDbCode(4) returns dmn, fromDbCode(null) returns bpmn and fromDbCode(15)
     * throws FlowableIllegalArgumentException.
     */
    public static ModelType fromDbCode(Integer legacyCode) {
        if (legacyCode == null) {
            // The model type 'bpmn' is used as default
            return bpmn;
        }
        ModelType modelType = DB_CODE_TO_MODEL_TYPE.get(legacyCode);
        if (modelType != null) {
            return modelType;
        }
        throw new FlowableIllegalArgumentException("No model type for db code " + legacyCode);
    }
}
