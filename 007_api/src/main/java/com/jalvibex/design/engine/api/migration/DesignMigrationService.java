package com.jalvibex.design.engine.api.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.runtime.Model;

/**
 * The Design Migration Service is used to migrate models from one version to another. The main goal is to modify the json files accordingly so the editor does not have to deal with old versions.
 * <p>
 * Please note that this is an internal service and backwards compatibility is not guaranteed for this service.
 */
public interface DesignMigrationService {
    
    boolean needsMigration(Model model);
    /**
     * Works on a loaded Model and returns JSON, while migrateModel takes only an id and returns
     * nothing.
     */
    JsonNode migrateModelNodeIfNeeded(Model model);
    void migrateModel(String modelId);
    
}
