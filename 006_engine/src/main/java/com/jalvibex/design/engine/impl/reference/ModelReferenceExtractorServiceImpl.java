/*
 * Chooses a reference extractor by model type, runs it against a fresh context and returns the
 * references that context gathered. The constructor fills the type-to-extractor map once. Both
 * public methods funnel into the protected extractReferences and differ only in whether the
 * context maps keys through identity or through the caller's mapper.
 */
package com.jalvibex.design.engine.impl.reference;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.reference.palette.CustomComponentPaletteShapeReferenceExtractor;
import com.jalvibex.design.engine.impl.reference.palette.PluginServiceRegistryTaskPaletteShapeReferenceExtractor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class ModelReferenceExtractorServiceImpl implements ModelReferenceExtractorService {

    /**
     * No-op extractor used for model types with no entry in the map, so those models yield empty
     * references instead of failing.
     */
    protected static final ModelReferenceExtractor DEFAULT_REFERENCE_EXTRACTOR = (model, context) -> {};

    protected final Map<ModelType, ModelReferenceExtractor> modelReferenceExtractors = new HashMap<>();

    public ModelReferenceExtractorServiceImpl() {
        // One instance serves both bpmn and cmmn, so the plugin-task shape extractor added here
        // applies to both. decisionService gets its own instance with no shape extractors.
        PaletteBasedModelReferenceExtractor paletteBasedModelReferenceExtractor = new PaletteBasedModelReferenceExtractor();
        paletteBasedModelReferenceExtractor.addPaletteShapeReferenceExtractor(new PluginServiceRegistryTaskPaletteShapeReferenceExtractor());
        modelReferenceExtractors.put(ModelType.bpmn, paletteBasedModelReferenceExtractor);
        modelReferenceExtractors.put(ModelType.cmmn, paletteBasedModelReferenceExtractor);
        modelReferenceExtractors.put(ModelType.decisionService, new PaletteBasedModelReferenceExtractor());

        // Form and page models share this extractor and its custom-component shape extractor.
        FormModelReferenceExtractor formModelReferenceExtractor = new FormModelReferenceExtractor();
        formModelReferenceExtractor.addPaletteShapeReferenceExtractor(new CustomComponentPaletteShapeReferenceExtractor());
        modelReferenceExtractors.put(ModelType.form, formModelReferenceExtractor);
        modelReferenceExtractors.put(ModelType.page, formModelReferenceExtractor);
        modelReferenceExtractors.put(ModelType.action, new ActionModelReferenceExtractor());
        modelReferenceExtractors.put(ModelType.agent, new AgentModelReferenceExtractor());
        modelReferenceExtractors.put(ModelType.document, new DocumentModelReferenceExtractor());
        modelReferenceExtractors.put(ModelType.user, new UserModelReferenceExtractor());
        modelReferenceExtractors.put(ModelType.dataObject, new DataObjectModelReferenceExtractor());
        modelReferenceExtractors.put(ModelType.dataDictionary, new DataDictionaryModelReferenceExtractor());
        modelReferenceExtractors.put(ModelType.service, new ServiceModelReferenceExtractor());
        modelReferenceExtractors.put(ModelType.pluginTask, new PluginTaskReferenceExtractor());
        modelReferenceExtractors.put(ModelType.channel, new ChannelModelReferenceExtractor());
        modelReferenceExtractors.put(ModelType.app, new AppModelReferenceExtractor());
        modelReferenceExtractors.put(ModelType.liquibase, new LiquibaseModelReferenceExtractor());
    }

    @Override
    public ModelReferences extractReferences(Model model) {
        ModelReferenceExtractorContextImpl context = new ModelReferenceExtractorContextImpl();
        extractReferences(model, context);
        return context.getModelReferences();
    }

    protected void extractReferences(Model model, ModelReferenceExtractor.Context context) {
        // A model with no JSON content is skipped before any extractor is looked up, leaving the
        // context empty.
        if (model.getModelJsonNode() == null) {
            return;
        }

        ModelType modelType = model.getModelType();
        modelReferenceExtractors.getOrDefault(modelType, DEFAULT_REFERENCE_EXTRACTOR).extractReferences(model, context);
    }

    @Override
    public ModelReferences extractAndUpdateReferences(Model model, BiFunction<ModelType, String, String> referenceMapper) {
        // The mapper reaches the extractors through the context. The palette-based extractor
        // records the mapped key and writes it back into the model JSON when it differs from the
        // found one.
        ModelReferenceExtractorContextImpl context = new ModelReferenceExtractorContextImpl(referenceMapper);
        extractReferences(model, context);
        return context.getModelReferences();
    }
}
