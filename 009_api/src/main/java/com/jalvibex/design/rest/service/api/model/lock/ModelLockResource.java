/*
 * REST controller with four POST endpoints that lock or unlock either a package model or one model
 * inside a package, within a workspace. Each endpoint first runs the license check, then resolves
 * the workspace and model through the base class helpers. It then calls the optional interceptor
 * and hands the work to the model service. Locks and non-forced unlocks are recorded against the
 * current user's ID from the security scope. Package unlocking picks its path from the strategy
 * string in the request body: either only the package is unlocked, or the locked child models are
 * collected and unlocked together in one engine command.
 */
package com.jalvibex.design.rest.service.api.model.lock;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.rest.service.api.model.ModelMapper;
import com.jalvibex.design.rest.service.api.model.ModelResponse;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModelLockResource extends BaseModelResource {

    protected final ModelMapper modelMapper;
    protected final LicenseCheckService licenseCheckService;
    protected final DesignEngineConfiguration engineConfiguration;
    /**
     * Null when no DesignRestApiInterceptor bean exists, because ObjectProvider.getIfAvailable
     * returns null then; every use below checks for null first.
     */
    protected final DesignRestApiInterceptor restApiInterceptor;

    /**
     * The base class receives the workspace, permission and model services, which back
     * getWorkspaceByKey, the package lookups and createModelQuery used below.
     */
    public ModelLockResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
                             ModelService modelService, ModelMapper modelMapper, LicenseCheckService licenseCheckService,
                             DesignEngineConfiguration engineConfiguration, ObjectProvider<DesignRestApiInterceptor> restApiInterceptor) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelMapper = modelMapper;
        this.licenseCheckService = licenseCheckService;
        this.engineConfiguration = engineConfiguration;
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
    }

    /**
     * Locks only the package model itself for the current user; child models of the package keep
     * their current lock state.
     */
    @ApiOperation(
            nickname = "lockPackage",
            value = "Lock Package",
            produces = MediaType.APPLICATION_JSON_VALUE,
            tags = "Packages"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @PostMapping("/workspaces/{workspaceKey}/{packageType}s/{packageKey}/lock")
    public ModelResponse lockPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey
    ) {
        // The license check comes first in every endpoint here, ahead of any workspace or model
        // lookup.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model model = getPackageInWorkspace(workspace, packageType, packageKey, false);
        // The interceptor is called before modelService records the lock, and it sees both the
        // workspace and the package.
        if (restApiInterceptor != null) {
            restApiInterceptor.lockModel(workspace, model);
        }

        return lockModel(model);
    }

    /**
     * Locks one model inside a package and returns its basic mapping.
     */
    @ApiOperation(
            nickname = "lockModel",
            value = "Lock Model in Package",
            produces = MediaType.APPLICATION_JSON_VALUE,
            tags = "Models"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @PostMapping("/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/lock")
    public ModelResponse lockModelInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey
    ) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The package is resolved alongside the model only so the interceptor can see both; the
        // model on the left of the pair is the one that gets locked.
        Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey, false, false);
        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();
        if (restApiInterceptor != null) {
            restApiInterceptor.lockModel(workspace, packageModel, model);
        }

        return lockModel(model);
    }

    /**
     * Shared by both lock endpoints: the lock is recorded under the current user's ID, and the
     * response maps the model returned by the service, not the one passed in.
     */
    protected ModelResponse lockModel(Model model) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        try {
            Model lockedModel = modelService.lockModel(model.getId(), scope.getUserId());
            return modelMapper.mapBasic(lockedModel);

        } catch (FlowableConflictException ex) {
            throw new org.flowable.common.rest.exception.FlowableConflictException(ex.getMessage());
        }
    }

    /**
     * Unlocks a package by the strategy in the request body and answers 204 with no body. Without
     * a force query parameter, force is false; force only matters for the package and app
     * strategies, which go through unlockModel.
     */
    @ApiOperation(
            nickname = "unlockPackage",
            value = "Unlock Package",
            produces = MediaType.APPLICATION_JSON_VALUE,
            tags = "Packages"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @PostMapping("/workspaces/{workspaceKey}/{packageType}s/{packageKey}/unlock")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void unlockPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "force", value = "Whether to do a force unlock", defaultValue = "true") @RequestParam(defaultValue = "false") boolean force,
            @RequestBody PackageUnlockRequest request
    ) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model model = getPackageInWorkspace(workspace, packageType, packageKey, false);
        String strategy = request.getStrategy();

        // The package strategy and the deprecated app strategy behave the same: only the package
        // model is unlocked, with the interceptor call and the force rule of unlockModel.
        if (PackageUnlockStrategy.PACKAGE.equals(strategy) || PackageUnlockStrategy.APP.equals(strategy)) {
            unlockModel(workspace, model, force);

        } else if (PackageUnlockStrategy.ALL_BY_CURRENT_USER.equals(strategy)) {
            DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
            String currentUserId = scope.getUserId();

            // Child models of this package that are locked by the current user. The package itself
            // is not in this result, so it is added below when needed.
            List<Model> models = createModelQuery(workspace)
                    .packageModelId(model.getId())
                    .lockedBy(currentUserId)
                    .list();

            // Example: user u1 holds the package lock and locks on two children, so the list grows
            // from 2 to 3 models and all three are released in one command. The list is copied
            // first so that the query's own result is not changed.
            if (currentUserId.equals(model.getLockedBy())) {
                models = new ArrayList<>(models);
                models.add(model);
            }
            unlockModels(models);

        } else if (PackageUnlockStrategy.ALL.equals(strategy)) {
            // Every locked child of the package, no matter which user holds each lock.
            List<Model> models = createModelQuery(workspace)
                    .packageModelId(model.getId())
                    .locked()
                    .list();

            // A lock on the package is released together with the children, whoever holds it.
            if (model.getLockedBy() != null) {
                models = new ArrayList<>(models);
                models.add(model);
            }
            unlockModels(models);

        } else {
            // Any other value, null included, ends up here, because each comparison calls equals
            // on the constant and not on the request value.
            throw new FlowableIllegalArgumentException("Cannot unlock models using unknown strategy " + strategy);
        }
    }

    /**
     * Unlocks one model in a package. The package is looked up as well, but only the model on the
     * left of the pair is unlocked.
     */
    @ApiOperation(
            nickname = "unlockModel",
            value = "Unlock Model in Package",
            produces = MediaType.APPLICATION_JSON_VALUE,
            tags = "Models"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @PostMapping("/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/unlock")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void unlockModelInPackage(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @ApiParam(name = "force", value = "Whether to do a force unlock", defaultValue = "true") @RequestParam(defaultValue = "false") boolean force
    ) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model model = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, false, false).getLeft();
        unlockModel(workspace, model, force);
    }

    /**
     * The interceptor runs before the unlock. A forced unlock passes only the model ID; otherwise
     * the service also receives the current user's ID.
     */
    protected void unlockModel(Workspace workspace, Model model, boolean force) {
        if (restApiInterceptor != null) {
            restApiInterceptor.unlockModel(workspace, model, force);
        }

        if (force) {
            modelService.forceUnlockModel(model.getId());

        } else  {
            DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
            modelService.unlockModel(model.getId(), scope.getUserId());
        }
    }

    /**
     * Batch unlock used by the allByCurrentUser and all strategies. It skips the interceptor, the
     * force flag and the user ID that unlockModel uses, and calls the model entity manager
     * directly inside one command run by the engine's command executor.
     */
    protected void unlockModels(Collection<Model> models) {
        // With an empty collection no command is run at all.
        if (!models.isEmpty()) {
            // Only the IDs go into the command, so the list is sized to the number of models.
            Collection<String> modelIds = new ArrayList<>(models.size());
            for (Model model : models) {
                modelIds.add(model.getId());
            }

            engineConfiguration.getCommandExecutor().execute(commandContext -> {
                CommandContextUtil.getModelEntityManager(commandContext).unlockModels(modelIds);
                // The command produces no result, so it returns null.
                return null;
            });
        }
    }
}
