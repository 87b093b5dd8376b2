/*
 * Holds the file-name suffixes that exporters append to a model key or resource id when naming
 * export assets, one per model or resource kind.
 */
package com.jalvibex.design.engine.impl.export;

public interface ModelExportConstants {
    
    String ACTION_SUFFIX = ".action";
    String AGENT_SUFFIX = ".agent";
    String APP_SUFFIX = ".app";
    String BPMN_SUFFIX = ".bpmn";
    String CHANNEL_SUFFIX = ".channel";
    String CMMN_SUFFIX = ".cmmn";
    String DATA_DICTIONARY_SUFFIX = ".dictionary";
    String DATA_OBJECT_SUFFIX = ".data";
    String DASHBOARD_COMPONENT_SUFFIX = ".dashboardComponent";
    String DMN_SUFFIX = ".dmn";
    String DOCUMENT_SUFFIX = ".document";
    String EVENT_SUFFIX = ".event";
    String FORM_SUFFIX = ".form";
    String KNOWLEDGE_BASE_SUFFIX = ".knowledgeBase";
    String KNOWLEDGE_BASE_FILE_SUFFIX = ".knowledgeBase-file";
    /**
     * Liquibase assets end in a full changelog file name with .xml, unlike most suffixes here, and
     * LiquibaseModelExporter also prefixes "liquibase-".
     */
    String LIQUIBASE_SUFFIX = ".data.changelog.xml";
    String PAGE_SUFFIX = ".page";
    String PALETTE_SUFFIX = ".palette";
    String PLUGIN_SUFFIX = ".plugin";
    String PLUGIN_TASK_SUFFIX = ".pluginTask";
    String QUERY_SUFFIX = ".query";
    String SECURITY_POLICY_SUFFIX = ".policy";
    String SERVICE_SUFFIX = ".service";
    String SEQUENCE_SUFFIX = ".sequence";
    String SLA_SUFFIX = ".sla";
    String TEMPLATE_SUFFIX = ".tpl";
    String TEMPLATE_VARIATION_SUFFIX = ".tplvariation";
    String TEMPLATE_VARIATION_FILE_SUFFIX = ".tplfile";
    String VARIABLE_EXTRACTOR_SUFFIX = ".extractor";
    String MASTER_DATA_SUFFIX = ".masterdata";
    
    /**
     * Appended to a model resource id, not a model key, when PackageScopedModelExporter stores
     * package document resources.
     */
    String MODEL_RESOURCE_FILE_SUFFIX = ".modelResource";
    
    String KNOWLEDGE_BASE_FILE_METADATA_SUFFIX = ".knowledgeBase-metadata";
    String TEMPLATE_VARIATION_FILE_METADATA_SUFFIX = ".tplfile-metadata";
    /**
     * User models are exported with a .json ending.
     */
    String USER_SUFFIX = ".user.json";

    String PLUGIN_METADATA_SUFFIX = ".plugin-metadata";

    String CUSTOM_COMPONENT_METADATA_SUFFIX = ".custom-component-metadata";
}
