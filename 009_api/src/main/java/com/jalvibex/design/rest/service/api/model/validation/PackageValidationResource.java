/*
 * Exposes package-level validation as two endpoints on the same path. The GET endpoint reports a
 * summary from statuses already stored. The POST endpoint validates every model of the package
 * again and returns the fresh counts. Both endpoints resolve the package through inherited
 * BaseModelResource helpers. They then run a command through the engine's command executor, which
 * supplies the CommandContext the commands use for database and configuration access.
 */
package com.jalvibex.design.rest.service.api.model.validation;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PackageValidationResource extends BaseModelResource {

    /**
     * Used only for its command executor, which runs the summary and validation commands.
     */
    protected final DesignEngineConfiguration engineConfiguration;

    public PackageValidationResource(
            WorkspaceResourceService workspaceResourceService,
            WorkspacePermissionService workspacePermissionService,
            ModelService modelService,
            DesignEngineConfiguration engineConfiguration
    ) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.engineConfiguration = engineConfiguration;
    }

    @ApiOperation(nickname = "getPackageValidationSummary", value = "Get package validation summary", produces = "application/json", tags = "Packages")
    @ApiResponses(
        value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
        }
    )
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/validation-summary", produces = "application/json")
    public PackageValidationSummaryResponse getPackageValidationSummary(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey
    ) {
        // Only the package model's id is passed to the command. The workspace key is used here for
        // the lookup and is not handed on.
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        // Executing through the command executor gives GetPackageValidationSummaryCmd the
        // CommandContext it needs for the DbSqlSession select.
        return engineConfiguration.getCommandExecutor().execute(
            new GetPackageValidationSummaryCmd(packageModel.getId())
        );
    }

    @ApiOperation(nickname = "updatePackageValidation", value = "Update package validation", produces = "application/json", tags = "Packages")
    @ApiResponses(
        value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
        }
    )
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/validation-summary", produces = "application/json")
    public PackageValidationSummaryResponse updatePackageValidation(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey
    ) {
        // The workspace is loaded first because ValidatePackageModelsCmd needs its id to scope the
        // model query. The GET endpoint does not need that id.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // This overload takes the already loaded Workspace, so the key is not resolved twice.
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);
        // The result comes from the validation run itself, so its needsExecution flag is always
        // false.
        return engineConfiguration.getCommandExecutor().execute(
            new ValidatePackageModelsCmd(packageModel.getId(), workspace.getId())
        );
    }
}
