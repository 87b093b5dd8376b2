/*
 * Runs once when a design engine is built and links every app model to the related models that
 * still have no parent app. It lists all app models through the model service. For each app it
 * runs a separate command to find related models without a parent app in that app's workspace. It
 * then adds an app-to-model relation for each one found. Engines of other types are ignored, and
 * engine shutdown does nothing.
 */
package com.jalvibex.design.engine.impl.migration;

import com.jalvibex.design.engine.DesignEngine;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;

import java.util.List;

import org.flowable.common.engine.api.Engine;
import org.flowable.common.engine.api.engine.EngineLifecycleListener;

public class AppRelationMigrationScriptEngineLifecycleListener implements EngineLifecycleListener {

    @Override
    public void onEngineBuilt(Engine engine) {
        if (engine instanceof DesignEngine designEngine) {
            DesignEngineConfiguration designEngineConfiguration = designEngine.getEngineConfiguration();
            ModelService modelService = designEngineConfiguration.getModelService();

            List<Model> apps = modelService.createModelQuery()
                    .modelType(ModelType.app)
                    .list();

            for (Model app : apps) {
                // The lookup runs through the command executor because the entity manager needs an
                // active command context, which the listener does not have.
                List<ModelEntity> modelsWithoutParentApp = designEngineConfiguration.getCommandExecutor()
                        .execute(commandContext -> designEngineConfiguration.getEntityManagers().getModelEntityManager()
                                .findRelatedModelsByPackageModelIdWithoutParentApp(app.getId(), app.getWorkspaceId())
                        );

                for (ModelEntity model : modelsWithoutParentApp) {
                    // Each relation is added through the model service, outside the lookup
                    // command.
                    modelService.addModelRelation(app.getId(), model.getId());
                }
            }
        }
    }

    @Override
    public void onEngineClosed(Engine engine) {

    }

}
