/*
 * Declares creating a model from a palette definition and a create request in an explicitly given
 * tenant.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.palette.api.repository.PaletteDefinition;

public interface PaletteModelResourceService {

    Model createModel(PaletteDefinition paletteDefinition, PaletteModelCreateRequest paletteModelCreateRequest, String tenantId);
}
