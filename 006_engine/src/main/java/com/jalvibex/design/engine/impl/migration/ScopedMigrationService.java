/*
 * Per-model-type migration contract; DesignMigrationServiceImpl looks implementations up by model
 * type in the engine configuration.
 */
package com.jalvibex.design.engine.impl.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

public interface ScopedMigrationService {

	ModelType getModelType();

	boolean needsMigration(Model model);

	JsonNode migrateModelJsonIfNeeded(Model model);
}
