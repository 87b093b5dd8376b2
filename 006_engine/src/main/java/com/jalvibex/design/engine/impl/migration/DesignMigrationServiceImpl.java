/*
 * Routes migration questions for a model to the scoped migration service that the engine
 * configuration registers for the model's type. Model types without a registered service never
 * report a need to migrate, and their JSON comes back unchanged. Migrating a stored model by id is
 * handed to MigrateModelCmd through the command executor.
 */
package com.jalvibex.design.engine.impl.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.migration.DesignMigrationService;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.cmd.MigrateModelCmd;

import java.util.Map;

import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class DesignMigrationServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements DesignMigrationService {

    public DesignMigrationServiceImpl(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public boolean needsMigration(Model model) {
        ModelType modelType = model.getModelType();
        Map<ModelType, ScopedMigrationService> scopedMigrationServices = configuration.getScopedMigrationServices();
        if (scopedMigrationServices.containsKey(modelType)) {
            // The scoped service decides from the model's own JSON, for example by its stencil
            // namespace.
            return scopedMigrationServices.get(modelType).needsMigration(model);
        } else {
            return false;
        }
    }

    @Override
    public JsonNode migrateModelNodeIfNeeded(Model model) {
        ModelType modelType = model.getModelType();
        Map<ModelType, ScopedMigrationService> scopedMigrationServices = configuration.getScopedMigrationServices();
        if (scopedMigrationServices.containsKey(modelType)) {
            return scopedMigrationServices.get(modelType).migrateModelJsonIfNeeded(model);
        } else {
            // Without a registered service the stored JSON node is returned as is, not a copy.
            return model.getModelJsonNode();
        }
    }

    @Override
    public void migrateModel(String modelId) {
        commandExecutor.execute(new MigrateModelCmd(modelId));
    }
}
