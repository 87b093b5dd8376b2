/*
 * Maps each model type to the creator that produces its starting content and dispatches
 * createNewContent by the entity's type. The map is filled once in the constructor: one shared
 * JSON-template creator serves bpmn, cmmn, page, decisionService and dmn, form gets its own
 * JSON-template creator with an extra data provider, liquibase gets a text-template creator, and
 * one shared file-based creator serves the remaining listed types. Any type not registered falls
 * back to a creator that returns null.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;

import java.util.EnumMap;
import java.util.Map;

public class ModelContentCreatorServiceImpl implements ModelContentCreatorService {

    /**
     * Returns null for any model and related model, which the builder treats as no generated
     * content.
     */
    protected static final ModelContentCreator DEFAULT_MODEL_CONTENT_CREATOR = (model, relatedModel) -> null;

    /**
     * Keyed by the model type enum; a later put for the same type would replace the earlier
     * creator.
     */
    protected final Map<ModelType, ModelContentCreator> modelContentCreators = new EnumMap<>(ModelType.class);

    public ModelContentCreatorServiceImpl(DesignEngineConfiguration engineConfiguration) {
        ModelContentCreator freemarkerModelContentCreator = FreemarkerModelContentCreator.jsonContent(engineConfiguration);
        modelContentCreators.put(ModelType.bpmn, freemarkerModelContentCreator);
        modelContentCreators.put(ModelType.cmmn, freemarkerModelContentCreator);
        modelContentCreators.put(ModelType.page, freemarkerModelContentCreator);
        modelContentCreators.put(ModelType.decisionService, freemarkerModelContentCreator);
        modelContentCreators.put(ModelType.dmn, freemarkerModelContentCreator);
        // Liquibase uses text content, matching the builder, which stores liquibase content as a
        // text node rather than parsed JSON.
        modelContentCreators.put(ModelType.liquibase, FreemarkerModelContentCreator.textContent());
        // Form gets a separate instance from the other JSON types so it can carry the additional
        // data provider.
        modelContentCreators.put(ModelType.form, FreemarkerModelContentCreator.jsonContent(engineConfiguration,
                new FreemarkerFormAdditionalDataProvider(engineConfiguration)));

        // One instance is shared by all seven types registered below.
        FileBasedModelContentCreator fileBasedModelContentCreator = new FileBasedModelContentCreator(engineConfiguration);
        modelContentCreators.put(ModelType.action, fileBasedModelContentCreator);
        modelContentCreators.put(ModelType.app, fileBasedModelContentCreator);
        modelContentCreators.put(ModelType.plugin, fileBasedModelContentCreator);
        modelContentCreators.put(ModelType.security, fileBasedModelContentCreator);
        modelContentCreators.put(ModelType.sequence, fileBasedModelContentCreator);
        modelContentCreators.put(ModelType.agent, fileBasedModelContentCreator);
        modelContentCreators.put(ModelType.knowledgeBase, fileBasedModelContentCreator);
    }

    @Override
    public NewModelContent createNewContent(ModelEntity model, Model relatedModel) {
        return modelContentCreators.getOrDefault(model.getModelType(), DEFAULT_MODEL_CONTENT_CREATOR).createNewContent(model, relatedModel);
    }
}
