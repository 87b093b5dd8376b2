/*
 * Service contract for the palette repository. It starts deployments through a builder, reads back
 * deployed resources, and looks up palette definitions. A definition can be returned as a typed
 * model, a raw JSON tree or a translation map. It also offers deployment and definition queries,
 * deletion and re-parenting of deployments.
 */
package com.jalvibex.palette.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.api.repository.PaletteDefinitionQuery;
import com.jalvibex.palette.api.repository.PaletteDeploymentBuilder;
import com.jalvibex.palette.api.repository.PaletteDeploymentQuery;
import com.jalvibex.palette.model.PaletteModel;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface PaletteRepositoryService {

    PaletteDeploymentBuilder createDeployment();

    List<String> getDeploymentResourceNames(String deploymentId);

    InputStream getResourceAsStream(String deploymentId, String resourceName);

    PaletteDefinition getPaletteDefinition(String paletteDefinitionId);

    /**
     * Looks up a definition by key within a single tenant rather than by its generated id.
     */
    PaletteDefinition getPaletteDefinitionByKeyAndTenantId(String paletteDefinitionKey, String tenantId);

    List<PaletteDefinition> getPaletteDefinitionsForCategory(String deploymentId, String category, String tenantId);

    /**
     * The same definition is available as a typed PaletteModel here or as an untyped Jackson tree
     * from the next method.
     */
    PaletteModel getPaletteModel(String paletteDefinitionId);

    JsonNode getPaletteModelJsonNode(String paletteDefinitionId);

    /**
     * Returns the translated strings for one definition in the given locale, as a map from string
     * keys to string values.
     */
    Map<String, String> getPaletteTranslations(String paletteDefinitionId, Locale locale);

    void deleteDeployment(String deploymentId, boolean cascade);

    PaletteDeploymentQuery createDeploymentQuery();

    PaletteDefinitionQuery createPaletteDefinitionQuery();

    /**
     * Changes the parent link that PaletteDeployment exposes through getParentDeploymentId.
     */
    void changeDeploymentParentDeploymentId(String deploymentId, String newParentDeploymentId);

    /**
     * Marked for removal; the overload below takes a tenant id.
     */
    @Deprecated(forRemoval = true)
    List<String> getPaletteDefinitionCategories();

    List<String> getPaletteDefinitionCategories(String tenantId);

}
