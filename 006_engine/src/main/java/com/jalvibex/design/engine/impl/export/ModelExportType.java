/*
 * Maps each exportable model type to a factory that builds its exporter from the engine
 * configuration. forModelType matches constant names against ModelType names, so the two sets of
 * names must line up for a lookup to succeed. Many types share the generic WorkModelExporter,
 * which is given a type label and a file suffix; others have dedicated exporters.
 */
package com.jalvibex.design.engine.impl.export;

import static com.jalvibex.design.engine.impl.export.ModelExportConstants.*;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;

import java.util.function.Function;

public enum ModelExportType {
    
    bpmn(BpmnModelExporter::new),
    form(FormModelExporter::new),
    app(AppScopedModelExporter::new),
    dmn(DmnModelExporter::new),
    cmmn(CmmnModelExporter::new),
    /**
     * WorkModelExporter gets a type label and the suffix from ModelExportConstants that is used
     * for asset names.
     */
    action(configuration -> new WorkModelExporter("action", ACTION_SUFFIX, configuration)),
    document(configuration -> new WorkModelExporter("document", DOCUMENT_SUFFIX, configuration)),
    user(configuration -> new WorkModelExporter("user", USER_SUFFIX, configuration)),
    /**
     * Pages reuse the form exporter, and decisionService below reuses the DMN exporter.
     */
    page(FormModelExporter::new),
    security(configuration -> new WorkModelExporter("security-policy", SECURITY_POLICY_SUFFIX, configuration)),
    dataObject(configuration -> new WorkModelExporter("data-object", DATA_OBJECT_SUFFIX, configuration)),
    template(TemplateModelExporter::new),
    service(configuration -> new WorkModelExporter("service", SERVICE_SUFFIX, configuration)),
    liquibase(LiquibaseModelExporter::new),
    channel(configuration -> new WorkModelExporter("channel", CHANNEL_SUFFIX, configuration)),
    event(configuration -> new WorkModelExporter("event", EVENT_SUFFIX, configuration)),
    decisionService(DmnModelExporter::new),
    query(configuration -> new WorkModelExporter("query", QUERY_SUFFIX, configuration)),
    variableExtractor(configuration -> new WorkModelExporter("variable-extractor", VARIABLE_EXTRACTOR_SUFFIX, configuration)),
    sequence(configuration -> new WorkModelExporter("sequence", SEQUENCE_SUFFIX, configuration)),
    dataDictionary(configuration -> new WorkModelExporter("data-dictionary", DATA_DICTIONARY_SUFFIX, configuration)),
    palette(PaletteModelExporter::new),
    sla(configuration -> new WorkModelExporter("sla", SLA_SUFFIX, configuration)),
    dashboardComponent(configuration -> new WorkModelExporter("dashboardComponent", DASHBOARD_COMPONENT_SUFFIX, configuration)),
    plugin(PluginScopedModelExporter::new),
    pluginTask(PluginTaskModelExporter::new),
    agent(AgentModelExporter::new),
    knowledgeBase(KnowledgeBaseModelExporter::new),
    masterData(configuration -> new WorkModelExporter("master-data", MASTER_DATA_SUFFIX, configuration));
    
    private final Function<DesignEngineConfiguration, ScopedModelExporter> exporterCreator;
    
    ModelExportType(Function<DesignEngineConfiguration, ScopedModelExporter> exporterCreator) {
        this.exporterCreator = exporterCreator;
    }

    /**
     * Applies the stored factory, so every call yields a new exporter instance.
     */
    public ScopedModelExporter createModelExporter(DesignEngineConfiguration configuration) {
        return exporterCreator.apply(configuration);
    }
    
    /**
     * Looks the constant up by the ModelType's name; a name with no matching constant makes
     * valueOf throw IllegalArgumentException.
     */
    public static ModelExportType forModelType(ModelType modelType) {
        return valueOf(modelType.name());
    }
}
