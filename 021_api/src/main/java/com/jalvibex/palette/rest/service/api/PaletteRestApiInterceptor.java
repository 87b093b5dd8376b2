package com.jalvibex.palette.rest.service.api;

import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.api.repository.PaletteDefinitionQuery;
import com.jalvibex.palette.api.repository.PaletteDeployment;

/**
 * Interface to hook into the REST api to make extra calls on palette definitions and deployments.
 * 
 */
public interface PaletteRestApiInterceptor
{

    /**
     * Called after all request filters, including tenantId, are set and before the query runs.
     */
    void accessPaletteDefinitionInfoWithQuery(PaletteDefinitionQuery query);

    /**
     * Receives only a definition that was found, never null.
     */
    void accessPaletteDefinitionById(PaletteDefinition modelEntity);

    void accessPaletteDeploymentById(PaletteDeployment deployment);
}
