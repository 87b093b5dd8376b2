/*
 * Lets the current user star or un-star either a package itself or a model held inside a package,
 * within a workspace. Every handler first runs the design licence check. It then resolves its
 * target through a resolver inherited from the base resource, and finally calls the shared model
 * service with the current user's id and the resolved model's id. Packages resolve to Model
 * objects too, so one starModel/unstarModel pair serves both packages and the models inside them.
 * Only the model-in-package handlers refuse palette models; the package handlers make no type
 * check.
 */
package com.jalvibex.design.rest.service.api.model.star;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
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
public class PackageModelStarResource extends BaseModelResource {

    /**
     * Called first by all four handlers; the base constructor does not take it, so this subclass
     * holds it.
     */
    protected final LicenseCheckService licenseCheckService;

    /**
     * Forwards the shared services in the base class's parameter order (workspace resource,
     * workspace permission, model), not in this constructor's order.
     */
    public PackageModelStarResource(ModelService modelService, WorkspaceResourceService workspaceResourceService,
            WorkspacePermissionService workspacePermissionService,
            LicenseCheckService licenseCheckService) {

        super(workspaceResourceService, workspacePermissionService, modelService);
        this.licenseCheckService = licenseCheckService;
    }

    /**
     * The path segment '{packageType}s' binds the package type without its trailing 's', so a
     * segment such as 'xs' yields 'x', which Spring then converts to a PackageType constant; a
     * value with no matching constant fails conversion before this method runs.
     */
    @ApiOperation(value = "Star Package", nickname = "starPackage", tags = {"Packages"}, code = 204, produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 204, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/star", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void starPackage(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey) {

        // Runs before the lookup, so nothing is resolved or changed until the check returns.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        // The package is looked up as a Model by workspace, package type and key; no palette check
        // applies, since the target is the package and not a model inside it.
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey);
        // Stars the package's own model id for the caller, through the same service call used for
        // plain models.
        modelService.starModel(DesignSecurityUtils.getCurrentUserSecurityScope().getUserId(), packageModel.getId());
    }

    @ApiOperation(value = "Un-star Package", nickname = "unStarPackage", tags = {"Packages"}, code = 204, produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 204, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @DeleteMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/star", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void unStarPackage(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey) {

        // Same licence-first order as starPackage.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        // Resolves the package exactly as starPackage does, so both endpoints act on the same
        // Model for a given path.
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey);
        // Clears the caller's star on the package's model id; it mirrors starPackage on the same
        // path.
        modelService.unstarModel(DesignSecurityUtils.getCurrentUserSecurityScope().getUserId(), packageModel.getId());
    }

    /**
     * The path nests the model under the package, so both the package key and the model key must
     * resolve; the starred item is the inner model, not the package.
     */
    @ApiOperation(value = "Star Model in Package", nickname = "starModelInPackage", tags = {"Packages", "Models"}, code = 204, produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 204, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/star", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void starModelInPackage(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
        @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {

        // Licence check first, ahead of the palette test and both lookups.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // The message embeds the package type's string form, so its wording changes with the
        // package type named in the path.
        if (modelType == ModelType.palette) {
            throw new FlowableIllegalArgumentException(
                "Not allowed to star a palette within " + packageType + ". Use the dedicated REST API for starring a palette"
                );
        }

        // Resolves the model through both the package and the workspace in one call; the two
        // trailing false flags are the same ones ModelStarResource passes for its plain workspace
        // lookup.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey, false, false);
        // Stars the inner model's id for the caller; the package itself keeps whatever star state
        // it had.
        modelService.starModel(DesignSecurityUtils.getCurrentUserSecurityScope().getUserId(), model.getId());
    }

    /**
     * Inverse of starModelInPackage on the same path, answered with 204 and no body.
     */
    @ApiOperation(value = "Un-star Model in Package", nickname = "unStarModelInPackage", tags = {"Packages", "Models"}, code = 204, produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 204, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @DeleteMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/star", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void unStarModelInPackage(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
        @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {

        // Licence check first, as in every handler of this class.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // Same palette refusal as in starModelInPackage, but the message speaks of updating rather
        // than starring.
        if (modelType == ModelType.palette) {
            throw new FlowableIllegalArgumentException(
                "Not allowed to un-star a palette within " + packageType + ". Use the dedicated REST API for updating a palette"
                );
        }

        // Same resolution as starModelInPackage, so star and un-star on one path always target the
        // same model.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey, false, false);
        // Clears only the caller's star on the inner model, keyed by the current security scope's
        // user id.
        modelService.unstarModel(DesignSecurityUtils.getCurrentUserSecurityScope().getUserId(), model.getId());
    }
}
