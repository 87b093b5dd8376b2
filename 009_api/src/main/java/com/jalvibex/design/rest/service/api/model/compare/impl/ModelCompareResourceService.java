/*
 * Compares two editor JSON versions of a model by choosing a differ for the model type and, when
 * the source side is a package revision, first reshaping the target JSON through a type-specific
 * round trip. The constructor fills two maps keyed by ModelType, one from type to differ and one
 * from type to normalizer function, and nothing else in the class writes to them.
 * compareShapeModel reads source and target JSON from the context, optionally normalizes the
 * target, looks up the differ and hands both trees plus the context to it. Each nested normalizer
 * converts JSON to an in-memory model and back to JSON, using the palette for its type, the
 * context's target base model and the configured language codes.
 */
package com.jalvibex.design.rest.service.api.model.compare.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.CmmnJsonConverter;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.dmn.editor.json.converter.DmnJsonConverter;
import com.jalvibex.editor.language.json.converter.BpmnJsonConverter;
import com.jalvibex.form.editor.json.converter.FormJsonConverter;
import com.jalvibex.json.common.service.BaseJsonConversionContext;
import com.jalvibex.json.common.service.BaseModelConversionContext;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.model.PaletteModel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.dmn.model.DmnDefinition;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean through its single constructor, and both registries are built once per
 * instance there.
 */
@Component
public class ModelCompareResourceService {

    /**
     * Differ per model type. A type missing here makes compareShapeModel throw; liquibase is
     * present but maps to a differ that records nothing.
     */
    protected final Map<ModelType, ScopedModelDiffer> modelDifferRegistry = new HashMap<>();
    protected final PaletteRepositoryService paletteRepositoryService;
    protected final DesignEngineConfiguration designEngineConfiguration;
    /**
     * Normalizer per model type, stored as method references to the nested normalizers' convert
     * methods. Only bpmn, cmmn, form, page and decisionService have entries, and for any other
     * type the target JSON passes through unchanged.
     */
    protected final Map<ModelType, BiFunction<ShapeModelCompareContext, JsonNode, JsonNode>> normalizerRegistry = new HashMap<>();

    public ModelCompareResourceService(PaletteRepositoryService paletteRepositoryService,
            DesignEngineConfiguration designEngineConfiguration) {
        this.paletteRepositoryService = paletteRepositoryService;
        this.designEngineConfiguration = designEngineConfiguration;

        // One instance serves all five shape-based types and every call, so any per-comparison
        // data has to travel in the context rather than in the differ.
        ShapeBasedModelDiffer shapeBasedModelDiffer = new ShapeBasedModelDiffer();
        modelDifferRegistry.put(ModelType.bpmn, shapeBasedModelDiffer);
        modelDifferRegistry.put(ModelType.cmmn, shapeBasedModelDiffer);
        modelDifferRegistry.put(ModelType.form, shapeBasedModelDiffer);
        modelDifferRegistry.put(ModelType.page, shapeBasedModelDiffer);
        modelDifferRegistry.put(ModelType.decisionService, shapeBasedModelDiffer);

        // Each normalizer is built once with the configuration and keeps its own converter, which
        // is reused for every call.
        BpmnRevisionJsonNormalizer bpmnRevisionJsonNormalizer = new BpmnRevisionJsonNormalizer(designEngineConfiguration);
        normalizerRegistry.put(ModelType.bpmn, bpmnRevisionJsonNormalizer::convert);

        CmmnRevisionJsonNormalizer cmmnRevisionJsonNormalizer = new CmmnRevisionJsonNormalizer(designEngineConfiguration);
        normalizerRegistry.put(ModelType.cmmn, cmmnRevisionJsonNormalizer::convert);

        FormRevisionJsonNormalizer formRevisionJsonNormalizer = new FormRevisionJsonNormalizer(designEngineConfiguration);
        normalizerRegistry.put(ModelType.form, formRevisionJsonNormalizer::convert);
        // page reuses the form normalizer, which looks up the form palette even for page models
        // but passes the context's actual model type into the design-JSON conversion.
        normalizerRegistry.put(ModelType.page, formRevisionJsonNormalizer::convert);

        DecisionServiceRevisionJsonNormalizer decisionServiceRevisionJsonNormalizer = new DecisionServiceRevisionJsonNormalizer(designEngineConfiguration);
        normalizerRegistry.put(ModelType.decisionService, decisionServiceRevisionJsonNormalizer::convert);

        // Nineteen types are compared as plain JSON with one shared instance; none of them has a
        // normalizer, so package-revision comparisons for these types diff the target exactly as
        // stored.
        JsonBasedModelDiffer jsonBasedModelDiffer = new JsonBasedModelDiffer();
        modelDifferRegistry.put(ModelType.service, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.event, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.dataDictionary, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.channel, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.sla, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.action, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.query, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.variableExtractor, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.dmn, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.dataObject, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.security, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.sequence, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.document, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.dashboardComponent, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.user, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.template, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.knowledgeBase, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.agent, jsonBasedModelDiffer);
        modelDifferRegistry.put(ModelType.masterData, jsonBasedModelDiffer);

        // liquibase is registered so that the lookup succeeds and no exception is thrown, yet its
        // differ adds no differences.
        modelDifferRegistry.put(ModelType.liquibase, new NoOpModelDiffer());
    }

    /**
     * Only the target side is ever normalized: when the source is a package revision, the target
     * JSON is replaced by its round-tripped form so both sides share the same structure before
     * diffing. Normalization runs before the differ lookup, so an unknown modelType is rejected
     * only after any normalization has finished. produceDiff returns void, so results come back
     * only through side effects such as changes to the passed context.
     */
    public void compareShapeModel(ModelType modelType, ShapeModelCompareContext shapeModelCompareContext) {
        JsonNode sourceEditorContentJson = shapeModelCompareContext.getSourceModel();
        JsonNode targetEditorContentJson = shapeModelCompareContext.getTargetModel();

        if (shapeModelCompareContext.isSourcePackageRevisionModel()) {
            targetEditorContentJson = normalizeForPackageRevisionComparison(shapeModelCompareContext, targetEditorContentJson);
        }

        // This lookup uses the modelType argument, whereas the normalizer is chosen from the
        // context's own model type; if the two disagree, the normalizer and the differ belong to
        // different types.
        ScopedModelDiffer modelDiffer = modelDifferRegistry.get(modelType);
        if (modelDiffer == null) {
            throw new FlowableIllegalArgumentException("Model type " + modelType + " does not support diffing yet.");
        }

        // The source JSON is always passed as read from the context; only the target may have been
        // swapped for its normalized form.
        modelDiffer.produceDiff(sourceEditorContentJson, targetEditorContentJson, shapeModelCompareContext);
    }

    /**
     * Returns the very node it was given when the context's model type has no normalizer, so
     * callers get no fresh copy in that case.
     */
    protected JsonNode normalizeForPackageRevisionComparison(ShapeModelCompareContext context, JsonNode jsonNode) {
        BiFunction<ShapeModelCompareContext, JsonNode, JsonNode> normalizer = normalizerRegistry.get(context.getModelType());
        if (normalizer != null) {
            return normalizer.apply(context, jsonNode);
        }
        return jsonNode;
    }

    /**
     * Normalizes BPMN editor JSON by converting it to a BpmnModel and back to JSON with the BPMN
     * palette found from the context's palette key and workspace.
     */
    protected static class BpmnRevisionJsonNormalizer {
        protected final DesignEngineConfiguration designEngineConfiguration;
        protected final BpmnJsonConverter bpmnJsonConverter = new BpmnJsonConverter();

        public BpmnRevisionJsonNormalizer(DesignEngineConfiguration designEngineConfiguration) {
            this.designEngineConfiguration = designEngineConfiguration;
        }

        /**
         * The palette is resolved first because both conversion contexts are built from it; the
         * model context also carries the context's target base model, while the JSON context holds
         * only palette and language codes.
         */
        public JsonNode convert(ShapeModelCompareContext context, JsonNode originalModelJson) {
            PaletteModel paletteModel = PaletteUtil.getPaletteModel(context.getPaletteDefinitionKey(), ModelType.bpmn,
                    context.getWorkspace(), designEngineConfiguration);

            BaseModelConversionContext modelConversionContext = createModelConversionContext(paletteModel, context.getTargetBaseModel(),
                    designEngineConfiguration);
            BpmnModel bpmnModel = bpmnJsonConverter.convertToBpmnModel(originalModelJson, modelConversionContext);

            BaseJsonConversionContext conversionContext = createConversionContext(paletteModel, designEngineConfiguration);
            return bpmnJsonConverter.convertToJson(bpmnModel, conversionContext);
        }

        protected BaseModelConversionContext createModelConversionContext(PaletteModel paletteModel, BaseModel baseModel,
                DesignEngineConfiguration designEngineConfiguration) {

            // The third constructor argument is null here; the decision-service normalizer passes
            // a function that returns null instead.
            BaseModelConversionContext baseModelConversionContext = new BaseModelConversionContext(paletteModel, baseModel, null);
            baseModelConversionContext.setPrimaryLanguageCode(designEngineConfiguration.getLanguageProvider().getPrimaryLanguageCode());
            baseModelConversionContext.setSecondaryLanguageCodes(designEngineConfiguration.getLanguageProvider().getSecondaryLanguageCodes());
            return baseModelConversionContext;
        }

        /**
         * Uses the same language codes as the model context, so both directions of the round trip
         * share one language setup.
         */
        protected BaseJsonConversionContext createConversionContext(PaletteModel paletteModel, DesignEngineConfiguration designEngineConfiguration) {
            BaseJsonConversionContext baseJsonConversionContext = new BaseJsonConversionContext(paletteModel);
            baseJsonConversionContext.setPrimaryLanguageCode(designEngineConfiguration.getLanguageProvider().getPrimaryLanguageCode());
            baseJsonConversionContext.setSecondaryLanguageCodes(designEngineConfiguration.getLanguageProvider().getSecondaryLanguageCodes());
            return baseJsonConversionContext;
        }
    }

    /**
     * Same round trip as the BPMN normalizer, but through CmmnJsonConverter and a CmmnModel, with
     * the palette looked up for cmmn.
     */
    protected static class CmmnRevisionJsonNormalizer {
        protected final DesignEngineConfiguration designEngineConfiguration;
        protected final CmmnJsonConverter bpmnJsonConverter = new CmmnJsonConverter();

        public CmmnRevisionJsonNormalizer(DesignEngineConfiguration designEngineConfiguration) {
            this.designEngineConfiguration = designEngineConfiguration;
        }

        /**
         * The cmmn palette is fetched on every call; JSON becomes a CmmnModel using the target
         * base model, then goes back to JSON with a palette-and-language context.
         */
        public JsonNode convert(ShapeModelCompareContext context, JsonNode originalModelJson) {
            PaletteModel paletteModel = PaletteUtil.getPaletteModel(context.getPaletteDefinitionKey(), ModelType.cmmn,
                    context.getWorkspace(), designEngineConfiguration);

            BaseModelConversionContext modelConversionContext = createModelConversionContext(paletteModel, context.getTargetBaseModel(),
                    designEngineConfiguration);
            CmmnModel cmmnModel = bpmnJsonConverter.convertToCmmnModel(originalModelJson, modelConversionContext);

            BaseJsonConversionContext conversionContext = createJsonConversionContext(paletteModel, designEngineConfiguration);
            return bpmnJsonConverter.convertToJson(cmmnModel, conversionContext);
        }

        protected BaseModelConversionContext createModelConversionContext(PaletteModel paletteModel, BaseModel baseModel,
                DesignEngineConfiguration designEngineConfiguration) {

            // Third argument null, matching the BPMN normalizer.
            BaseModelConversionContext baseModelConversionContext = new BaseModelConversionContext(paletteModel, baseModel, null);
            baseModelConversionContext.setPrimaryLanguageCode(designEngineConfiguration.getLanguageProvider().getPrimaryLanguageCode());
            baseModelConversionContext.setSecondaryLanguageCodes(designEngineConfiguration.getLanguageProvider().getSecondaryLanguageCodes());
            return baseModelConversionContext;
        }

        protected BaseJsonConversionContext createJsonConversionContext(PaletteModel paletteModel, DesignEngineConfiguration designEngineConfiguration) {
            BaseJsonConversionContext baseJsonConversionContext = new BaseJsonConversionContext(paletteModel);
            baseJsonConversionContext.setPrimaryLanguageCode(designEngineConfiguration.getLanguageProvider().getPrimaryLanguageCode());
            baseJsonConversionContext.setSecondaryLanguageCodes(designEngineConfiguration.getLanguageProvider().getSecondaryLanguageCodes());
            return baseJsonConversionContext;
        }
    }

    /**
     * Serves both form and page models; the intermediate step is runtime JSON rather than a typed
     * model object, produced by a FormJsonConverter built with the configuration's ObjectMapper.
     */
    protected static class FormRevisionJsonNormalizer {
        protected final DesignEngineConfiguration designEngineConfiguration;
        protected final FormJsonConverter converter;

        public FormRevisionJsonNormalizer(DesignEngineConfiguration designEngineConfiguration) {
            this.designEngineConfiguration = designEngineConfiguration;
            this.converter = new FormJsonConverter(designEngineConfiguration.getObjectMapper());
        }

        /**
         * Runtime JSON is turned back into design JSON with a null second argument and the model
         * type taken from the context, so a page model keeps its page type even though its palette
         * was looked up as form.
         */
        public JsonNode convert(ShapeModelCompareContext context, JsonNode originalModelJson) {
            String paletteKey = context.getPaletteDefinitionKey();
            PaletteModel paletteModel = PaletteUtil.getPaletteModel(paletteKey, ModelType.form,
                    context.getWorkspace(), designEngineConfiguration);

            BaseModelConversionContext modelConversionContext = createModelConversionContext(paletteModel, context.getTargetBaseModel(),
                    designEngineConfiguration);
            ObjectNode model = converter.convertToRuntimeJson(originalModelJson, modelConversionContext);

            BaseJsonConversionContext jsonConversionContext = createJsonConversionContext(paletteModel, designEngineConfiguration);
            ObjectNode designJson = converter.convertToDesignJson(model, null, context.getModelType(), jsonConversionContext);
            return designJson;
        }

        protected BaseModelConversionContext createModelConversionContext(PaletteModel paletteModel, BaseModel baseModel,
                DesignEngineConfiguration designEngineConfiguration) {

            BaseModelConversionContext baseModelConversionContext = new BaseModelConversionContext(paletteModel, baseModel, null);
            baseModelConversionContext.setPrimaryLanguageCode(designEngineConfiguration.getLanguageProvider().getPrimaryLanguageCode());
            baseModelConversionContext.setSecondaryLanguageCodes(designEngineConfiguration.getLanguageProvider().getSecondaryLanguageCodes());
            return baseModelConversionContext;
        }

        protected BaseJsonConversionContext createJsonConversionContext(PaletteModel paletteModel, DesignEngineConfiguration designEngineConfiguration) {
            BaseJsonConversionContext baseJsonConversionContext = new BaseJsonConversionContext(paletteModel);
            baseJsonConversionContext.setPrimaryLanguageCode(designEngineConfiguration.getLanguageProvider().getPrimaryLanguageCode());
            baseJsonConversionContext.setSecondaryLanguageCodes(designEngineConfiguration.getLanguageProvider().getSecondaryLanguageCodes());
            return baseJsonConversionContext;
        }
    }

    /**
     * Normalizes decision-service JSON through a DmnDefinition, using the palette looked up for
     * decisionService.
     */
    protected static class DecisionServiceRevisionJsonNormalizer {
        protected final DesignEngineConfiguration designEngineConfiguration;
        protected final DmnJsonConverter converter;

        public DecisionServiceRevisionJsonNormalizer(DesignEngineConfiguration designEngineConfiguration) {
            this.designEngineConfiguration = designEngineConfiguration;
            this.converter = new DmnJsonConverter();
        }

        /**
         * Design JSON becomes a DmnDefinition with the target base model, then returns as an
         * ObjectNode built with the palette and language codes.
         */
        public JsonNode convert(ShapeModelCompareContext context, JsonNode originalModelJson) {
            PaletteModel paletteModel = PaletteUtil.getPaletteModel(context.getPaletteDefinitionKey(), ModelType.decisionService,
                    context.getWorkspace(), designEngineConfiguration);

            BaseModelConversionContext conversionContext = createModelConversionContext(paletteModel, context.getTargetBaseModel(),
                    designEngineConfiguration);
            DmnDefinition model = converter.convertToDmnDefinition(originalModelJson, conversionContext);

            BaseJsonConversionContext jsonConversionContext = createJsonConversionContext(paletteModel, designEngineConfiguration);
            ObjectNode jsonNodes = converter.convertToJson(model, jsonConversionContext);
            return jsonNodes;
        }

        protected BaseModelConversionContext createModelConversionContext(PaletteModel paletteModel, BaseModel baseModel,
                DesignEngineConfiguration designEngineConfiguration) {

            // Unlike the other normalizers, the third argument is a function that returns null for
            // every id and model type rather than null itself.
            BaseModelConversionContext baseModelConversionContext = new BaseModelConversionContext(paletteModel, baseModel, (id, modelType) -> null);
            baseModelConversionContext.setPrimaryLanguageCode(designEngineConfiguration.getLanguageProvider().getPrimaryLanguageCode());
            baseModelConversionContext.setSecondaryLanguageCodes(designEngineConfiguration.getLanguageProvider().getSecondaryLanguageCodes());
            return baseModelConversionContext;
        }

        protected BaseJsonConversionContext createJsonConversionContext(PaletteModel paletteModel, DesignEngineConfiguration designEngineConfiguration) {
            BaseJsonConversionContext baseJsonConversionContext = new BaseJsonConversionContext(paletteModel);
            baseJsonConversionContext.setPrimaryLanguageCode(designEngineConfiguration.getLanguageProvider().getPrimaryLanguageCode());
            baseJsonConversionContext.setSecondaryLanguageCodes(designEngineConfiguration.getLanguageProvider().getSecondaryLanguageCodes());
            return baseJsonConversionContext;
        }
    }
}
