/*
 * Serves the custom component palette for a form or page model. The endpoint requires admin rights
 * or the form component developer authority. It resolves the model within its workspace and
 * package through BaseModelResource and rejects any model whose type is not form or page. It then
 * asks CustomComponentService for the palette by model id. The access rule is repeated locally
 * because this class extends BaseModelResource rather than BaseCustomComponentResource.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentService;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.EnumSet;
import java.util.Set;

import org.flowable.common.engine.api.FlowableForbiddenException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Custom Component Palette")
@RestController
public class CustomComponentPaletteResource extends BaseModelResource {

    /**
     * The only model types that may have a palette; EnumSet gives a constant-time membership test.
     */
    private static final Set<ModelType> ALLOWED_MODEL_TYPES = EnumSet.of(ModelType.form, ModelType.page);

    protected final CustomComponentService customComponentService;

    public CustomComponentPaletteResource(CustomComponentService customComponentService,
                                          WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
                                          ModelService modelService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.customComponentService = customComponentService;
    }

    @ApiOperation(value = "Get Custom Component Palette", nickname = "getCustomComponentPalette", produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/custom-component-palette",
        produces = "application/json")
    public ArrayNode getCustomComponentPalette(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                                               @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                                               @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
                                               @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
                                               @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {

        // The access check runs before the model lookup, so a caller without the authority is
        // refused before any workspace or package is examined.
        verifyFormComponentDeveloperAccess();

        // The two false flags are passed straight through to the base lookup, as in the agent
        // endpoint.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey,
            false,
            false);
        // The check runs after the lookup, so a missing model fails there first. It tests the type
        // on the loaded model, so a model of any other type, for example agent, gets a forbidden
        // error instead of a palette.
        if (!ALLOWED_MODEL_TYPES.contains(model.getModelType())) {
            throw new FlowableForbiddenException("Cannot fetch custom component palette for model type " + model.getModelType());
        }

        // The palette is requested by the model's id rather than by its key.
        return customComponentService.getCustomComponentPalette(model.getId());
    }

    /**
     * Same rule as BaseCustomComponentResource: admins pass, and everyone else needs the
     * "access-formComponentDeveloper" authority.
     */
    protected void verifyFormComponentDeveloperAccess() {
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        if (!securityScope.hasAdminRights() && !securityScope.hasAuthority("access-formComponentDeveloper")) {
            throw new FlowableForbiddenException("No access to form component developer resources");
        }
    }

}
