/*
 * Serves single palette definitions by id, either as a PaletteDefinitionResponse or as the model
 * JSON the repository service returns. Both endpoints share getPaletteDefinitionFromRequest, which
 * looks up the definition, throws a not-found exception when it is missing and lets the optional
 * interceptor inspect it. The model endpoint therefore performs the same lookup and interceptor
 * call before it loads the model.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.api.repository.PaletteDefinitionQuery;
import com.jalvibex.palette.rest.service.api.PaletteRestApiInterceptor;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for managing {@link PaletteDefinition}.
 * 
 * 
 */

@RestController
@Api(tags = { "Palette Definitions" }, authorizations = { @Authorization(value = "basicAuth") })
public class PaletteDefinitionResource {

    protected final PaletteRepositoryService paletteRepositoryService;
    // Null when no interceptor bean is available, since the constructor resolves it with
    // getIfAvailable.
    protected final PaletteRestApiInterceptor restApiInterceptor;
    
    public PaletteDefinitionResource(PaletteRepositoryService paletteRepositoryService, ObjectProvider<PaletteRestApiInterceptor> restApiInterceptor) {
        this.paletteRepositoryService = paletteRepositoryService;
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
    }

    @ApiOperation(value = "Get palette definition", nickname = "getPaletteDefinition", tags = { "Palette Definitions" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the palette definition was found and returned."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query for the palette definition."),
            @ApiResponse(code = 404, message = "Indicates the requested palette definition was not found.")
    })
    @GetMapping(value = "/palette-repository/palette-definitions/{paletteDefinitionId}", produces = "application/json")
    public PaletteDefinitionResponse getPaletteDefinitionById(@PathVariable("paletteDefinitionId") @ApiParam(required = true, name = "paletteDefinitionId", value = "Unique identifier of the palette definition") String paletteDefinitionId) {
        // Any not-found exception or interceptor exception propagates from the helper before a
        // response object is built.
        PaletteDefinition paletteDefinition = getPaletteDefinitionFromRequest(paletteDefinitionId);
        return new PaletteDefinitionResponse(paletteDefinition);
    }


    // The interceptor only runs after the definition has been found, so it never sees a missing
    // id.
    protected PaletteDefinition getPaletteDefinitionFromRequest(String paletteDefinitionId) {
        PaletteDefinitionQuery paletteDefinitionQuery = paletteRepositoryService.createPaletteDefinitionQuery().id(paletteDefinitionId);
        PaletteDefinition paletteDefinition = paletteDefinitionQuery.singleResult();
        // A null from singleResult means no match and is turned into
        // FlowableObjectNotFoundException carrying the requested id.
        if (paletteDefinition == null) {
            throw new FlowableObjectNotFoundException("Could not find an palette definition with id '" + paletteDefinitionId + "'");
        }
        // The interceptor can stop the request by throwing; otherwise the definition is returned
        // unchanged.
        if (restApiInterceptor != null) {
            restApiInterceptor.accessPaletteDefinitionById(paletteDefinition);
        }
        return paletteDefinition;
    }
    
    @ApiOperation(value = "Get palette definition model", nickname = "getPaletteDefinitionModel", tags = { "Palette Definitions" })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the palette definition was found and returned."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query for the palette definition."),
            @ApiResponse(code = 404, message = "Indicates the requested palette definition was not found.")
    })
    @GetMapping(value = "/palette-repository/palette-definitions/{paletteDefinitionId}/model", produces = "application/json")
    public JsonNode getPaletteDefinitionModelById(@PathVariable("paletteDefinitionId") @ApiParam(required = true, name = "paletteDefinitionId", value = "Unique identifier of the palette definition") String paletteDefinitionId) {
        // This lookup runs first so that a missing id and the interceptor call are handled exactly
        // as on the plain definition endpoint.
        PaletteDefinition paletteDefinition = getPaletteDefinitionFromRequest(paletteDefinitionId);
        // The model is loaded by the id of the found definition, not by the raw path value.
        return paletteRepositoryService.getPaletteModelJsonNode(paletteDefinition.getId());
    }

}
