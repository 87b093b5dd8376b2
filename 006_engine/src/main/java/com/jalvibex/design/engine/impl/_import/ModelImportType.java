/*
 * Maps each design model type to a factory that builds the importer for that type from the engine
 * configuration. Every call to createModelImporter runs the factory, so each call returns a new
 * importer instance. Several types share one importer class: the generic work importer is given
 * its model type and the filename suffix it reads, and page and decisionService reuse the form and
 * DMN importers.
 */
package com.jalvibex.design.engine.impl._import;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;

import java.util.function.Function;

public enum ModelImportType {

    bpmn(BpmnModelImporter::new),
    form(FormModelImporter::new),
    /**
     * Lambdas that ignore the configuration build importers with no-argument constructors; the
     * constructor references pass the configuration through.
     */
    app(configuration -> new AppScopedModelImporter()),
    dmn(DmnModelImporter::new),
    cmmn(CmmnModelImporter::new),
    action(configuration -> new WorkModelImporter(ModelType.action, ".action")),
    document(configuration -> new WorkModelImporter(ModelType.document, ".document")),
    user(configuration -> new WorkModelImporter(ModelType.user, ".user.json")),
    page(FormModelImporter::new),
    security(configuration -> new WorkModelImporter(ModelType.security, ".policy")),
    dataObject(configuration -> new WorkModelImporter(ModelType.dataObject, ".data")),
    template(configuration -> new TemplateModelImporter()),
    service(configuration -> new WorkModelImporter(ModelType.service, ".service")),
    liquibase(configuration -> new LiquibaseModelImporter()),
    channel(configuration -> new WorkModelImporter(ModelType.channel, ".channel")),
    event(configuration -> new WorkModelImporter(ModelType.event, ".event")),
    decisionService(DmnModelImporter::new),
    query(configuration -> new WorkModelImporter(ModelType.query, ".query")),
    variableExtractor(configuration -> new WorkModelImporter(ModelType.variableExtractor, ".extractor")),
    sequence(configuration -> new WorkModelImporter(ModelType.sequence, ".sequence")),
    dataDictionary(configuration -> new WorkModelImporter(ModelType.dataDictionary, ".dictionary")),
    palette(configuration -> new PaletteModelImporter()),
    sla(configuration -> new WorkModelImporter(ModelType.sla, ".sla")),
    dashboardComponent(configuration -> new WorkModelImporter(ModelType.dashboardComponent, ".dashboardComponent")),
    plugin(configuration -> new PluginScopedModelImporter()),
    pluginTask(configuration -> new PluginTaskModelImporter()),
    agent(AgentModelImporter::new),
    knowledgeBase(configuration -> new KnowledgeBaseModelImporter()),
    masterData(configuration -> new WorkModelImporter(ModelType.masterData, ".masterdata"));

    /**
     * One factory per constant, taking the configuration so that importers needing engine settings
     * can receive them.
     */
    private final Function<DesignEngineConfiguration, ScopedModelImporter> importerCreator;

    ModelImportType(Function<DesignEngineConfiguration, ScopedModelImporter> importerCreator) {
        this.importerCreator = importerCreator;
    }

    public ScopedModelImporter createModelImporter(DesignEngineConfiguration configuration) {
        return importerCreator.apply(configuration);
    }

    /**
     * Lookup is by name only: each ModelType needs a constant here with exactly the same name, or
     * valueOf throws IllegalArgumentException, and a null modelType throws NullPointerException.
     */
    public static ModelImportType forModelType(ModelType modelType) {
        return ModelImportType.valueOf(modelType.name());
    }
}
