/*
 * Lets the current user mark or unmark one model of a workspace as starred. Both handlers keep the
 * same order. They run a licence check for the design product, then refuse palette models. Next
 * they resolve the model by workspace key, type and key through the inherited resolver. Last they
 * call the shared model service with the caller's user id and the resolved model's id. The star is
 * recorded against the caller's user id, so one model can carry a star for one user and not for
 * another.
 */
package com.jalvibex.design.rest.service.api.model.star;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModelStarResource extends BaseModelResource {

    /**
     * Used by both handlers before anything else; kept here because the base constructor only
     * takes the workspace and model services.
     */
    protected final LicenseCheckService licenseCheckService;

    /**
     * Passes the shared services up in the base class's own order (workspace resource, workspace
     * permission, model), which differs from this constructor's parameter order.
     */
    public ModelStarResource(ModelService modelService, WorkspaceResourceService workspaceResourceService,
        WorkspacePermissionService workspacePermissionService,
        LicenseCheckService licenseCheckService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.licenseCheckService = licenseCheckService;
    }

    @ApiOperation(value = "Star Model", nickname = "starModel", tags = {"Models"}, code = 204, produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 204, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}/star", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void starModel(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
        @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {

        // The licence check comes first, so the palette test and the model lookup only run once it
        // returns.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // Palettes are refused before any lookup, so a palette key never reaches the model service
        // through this endpoint; the message sends callers to the separate palette endpoint.
        if (modelType == ModelType.palette) {
            throw new FlowableIllegalArgumentException(
                "Not allowed to star a palette within a workspace. Use the dedicated REST API for starring a palette"
            );
        }

        // Turns the key into a Model within the workspace; the service call below works on the
        // model's id, not its key.
        Model model = getModelInWorkspace(workspaceKey, modelType, modelKey, false, false);
        // The user id comes from the current security scope and not from the request, so a caller
        // can only star for themselves.
        modelService.starModel(DesignSecurityUtils.getCurrentUserSecurityScope().getUserId(), model.getId());
    }

    @ApiOperation(value = "Un-star Model", nickname = "unStarModel", tags = {"Models"}, code = 204, produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 204, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.")
    })
    @DeleteMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}/star", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void unStarModel(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
        @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {

        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // Same palette refusal as in starModel, but the message speaks of updating rather than
        // starring.
        if (modelType == ModelType.palette) {
            throw new FlowableIllegalArgumentException(
                "Not allowed to un-star a palette within a workspace. Use the dedicated REST API for updating a palette"
            );
        }

        Model model = getModelInWorkspace(workspaceKey, modelType, modelKey, false, false);
        // Mirrors the starring call with the same caller id and resolved model id, so the POST and
        // DELETE on this path set and clear one per-user mark.
        modelService.unstarModel(DesignSecurityUtils.getCurrentUserSecurityScope().getUserId(), model.getId());
    }

}
