/*
 * Serves REST endpoints for the saved revisions of a package inside a workspace: reading revision
 * metadata, reading one model stored in a revision, downloading the revision export as a zip,
 * deleting a revision, publishing an app revision, and copying or reverting from a revision. Each
 * handler resolves the workspace, then the package within it, then the revision through
 * getPackageRevisionForPackage, which throws not-found instead of returning null. The download,
 * delete, publish and action endpoints run a license check before any lookup. When an optional
 * interceptor bean exists, it is called after the lookups and before the service call that does
 * the work. For a download, the interceptor may also replace the exported bytes.
 */
package com.jalvibex.design.rest.service.api.model.history;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.history.ModelHistoryService;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceQuery;
import com.jalvibex.design.engine.api.runtime.AppPublisher;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl._import.ScopedModelImporter;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.AppPublishRequest;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.rest.service.api.model.ModelMapper;
import com.jalvibex.design.rest.service.api.model.ModelResponse;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PackageRevisionResource extends BaseModelResource {

    /**
     * The String constant feeds the produces attribute of the download mapping, which needs a
     * compile-time constant. The MediaType below sets the actual response type, so the two must
     * describe the same type.
     */
    private static final String APPLICATION_ZIP_VALUE = "application/zip";
    private static final MediaType APPLICATION_ZIP_MEDIA = new MediaType("application", "zip");

    protected final ModelHistoryService modelHistoryService;
    protected final PackageRevisionMapper packageRevisionMapper;
    protected final ModelMapper modelMapper;
    protected final LicenseCheckService licenseCheckService;
    /**
     * May be null, because the constructor takes it from an ObjectProvider. Every use below is
     * guarded by a null check, and none of them may drop that check.
     */
    protected final DesignRestApiInterceptor restApiInterceptor;
    /**
     * Built here rather than injected. It is wired from the engine configuration's scoped model
     * importers and object mapper, together with the same history service this resource uses.
     */
    protected final PackageRevisionModelExtractor packageRevisionModelExtractor;

    public PackageRevisionResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
            ModelService modelService, ModelHistoryService modelHistoryService, PackageRevisionMapper packageRevisionMapper,
            ModelMapper modelMapper, LicenseCheckService licenseCheckService, ObjectProvider<DesignRestApiInterceptor> restApiInterceptor,
            DesignEngineConfiguration designEngineConfiguration) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelHistoryService = modelHistoryService;
        this.packageRevisionMapper = packageRevisionMapper;
        this.modelMapper = modelMapper;
        this.licenseCheckService = licenseCheckService;
        // getIfAvailable returns null when no interceptor bean is defined, which leaves the hooks
        // disabled.
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
        this.packageRevisionModelExtractor = new PackageRevisionModelExtractor(
            designEngineConfiguration.getScopedModelImporters(),
            modelHistoryService,
            designEngineConfiguration.getObjectMapper()
        );
    }

    @ApiOperation(value = "Get Package Revision", tags = "Packages", nickname = "getPackageRevision", produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/revisions/{revisionKey}", produces = "application/json")
    public PackageRevisionResponse getPackageRevision(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "revisionKey", value = "The key of the revision") @PathVariable String revisionKey
    ) {
        // Resolving the package first scopes the revision lookup to it, so a revision key that
        // belongs to another package is reported as not found.
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        PackageRevision packageRevision = getPackageRevisionForPackage(packageModel, revisionKey);

        return packageRevisionMapper.map(packageRevision);
    }

    @ApiOperation(value = "Get Package Revision Model", tags = "Packages", nickname = "getPackageRevisionModel", produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/revisions/{revisionKey}/models/{modelType}/{modelKey}",
        produces = "application/json")
    public PackageRevisionModelResponse getPackageRevisionModel(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "revisionKey", value = "The key of the revision") @PathVariable String revisionKey,
        @ApiParam(name = "modelType", value = "The type of the model contained in the revision") @PathVariable ModelType modelType,
        @ApiParam(name = "revisionKey", value = "The key of the model contained in the revision") @PathVariable String modelKey
    ) {
        // The Workspace object is fetched separately because the extractor needs it. The package
        // lookup that follows uses the key-based overload.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        PackageRevision packageRevision = getPackageRevisionForPackage(packageModel, revisionKey);

        // Extracts only the model that matches both modelKey and modelType from the revision's
        // stored content, rather than from the live package.
        ScopedModelImporter.ImportModel importModel = packageRevisionModelExtractor.extractModelSource(workspace, packageRevision, modelKey, modelType);
        return toPackageRevisionModelResponse(importModel);
    }

    protected PackageRevisionModelResponse toPackageRevisionModelResponse(ScopedModelImporter.ImportModel importModel) {
        PackageRevisionModelResponse response = new PackageRevisionModelResponse();
        response.setName(importModel.getName());
        response.setKey(importModel.getKey());
        response.setModelType(importModel.getModelType());
        response.setContent(importModel.getContent());
        // Every response built here reports version -1, whatever model was imported, so clients
        // should not read it as a model version.
        response.setVersion(-1);

        return response;
    }
    
    @ApiOperation(value = "Download App Revision", tags = "Packages", nickname = "downloadPackageRevisionContents", produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/revisions/{revisionKey}/download", produces = APPLICATION_ZIP_VALUE)
    public ResponseEntity<byte[]> downloadPackageRevisionContents(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "revisionKey", value = "The key of the revision") @PathVariable String revisionKey
    ) {
        // The license is checked before any workspace, package or revision is looked up.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);
        PackageRevision packageRevision = getPackageRevisionForPackage(packageModel, revisionKey);
        // The export is read by the revision's internal id, not by its key.
        byte[] revisionExportBytes = modelHistoryService.getPackageRevisionExportBytes(packageRevision.getId());

        // The interceptor receives the original bytes, and whatever it returns is what gets sent
        // to the client.
        if (restApiInterceptor != null) {
            revisionExportBytes = restApiInterceptor.downloadPackageRevision(workspace, packageModel, packageRevision, revisionExportBytes);
        }

        // The file name combines the package name and the revision key, for example package
        // "Orders" with revision "v3" gives "Orders-v3.zip". Passing UTF-8 to ContentDisposition
        // lets names outside ASCII be encoded in the header.
        String filename = packageModel.getName() + '-' + revisionKey + ".zip";
        return ResponseEntity.ok()
            .contentType(APPLICATION_ZIP_MEDIA)
            .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(filename, StandardCharsets.UTF_8).build().toString())
            .body(revisionExportBytes);
    }

    @ApiOperation(value = "Delete App Revision", tags = "Packages", nickname = "deletePackageRevision", produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 204, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @DeleteMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/revisions/{revisionKey}", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deletePackageRevision(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "revisionKey", value = "The key of the revision") @PathVariable String revisionKey
    ) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);
        PackageRevision packageRevision = getPackageRevisionForPackage(packageModel, revisionKey);

        // The hook runs before the delete, so it still sees the revision. If it throws, the
        // revision is not deleted.
        if (restApiInterceptor != null) {
            restApiInterceptor.deletePackageRevision(workspace, packageModel, packageRevision);
        }

        modelHistoryService.deletePackageRevision(packageRevision.getId());
    }

    /**
     * The path is fixed to apps, so the package is always resolved as PackageType.app, unlike the
     * other endpoints, which take the type from the URL.
     */
    @ApiOperation(value = "Publish Package Revision", tags = "Apps", nickname = "publishPackageRevision", code = 204, produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the app or doesn't have rights to publish it.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/apps/{appKey}/revisions/{revisionKey}/publish", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void publishPackageRevision(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "appKey", value = "The key of the app") @PathVariable String appKey,
        @ApiParam(name = "revisionKey", value = "The key of the revision") @PathVariable String revisionKey,
        @RequestBody AppPublishRequest request
    ) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, PackageType.app, appKey, false);
        
        // Publishing here works from an existing revision, so a request that also asks for a new
        // revision key is refused. This check runs after the app lookup but before the revision
        // lookup.
        if (StringUtils.isNotEmpty(request.getNewRevisionKey())) {
            throw new FlowableForbiddenException("Not allowed to create a new revision when publishing from an existing revision");
        }
        
        PackageRevision packageRevision = getPackageRevisionForPackage(packageModel, revisionKey);

        if (restApiInterceptor != null) {
            restApiInterceptor.publishPackageRevision(workspace, packageModel, packageRevision, request);
        }

        // The app is identified by its model id and the revision by its key. The request's
        // deployment configuration is passed through unchanged.
        AppPublisher appPublisher = modelService.createAppPublisher().appId(packageModel.getId()).revisionKey(packageRevision.getKey())
            .deploymentConfiguration(request.getDeploymentConfiguration());
        // Model types narrow the publish only when the collection is non-empty. A null or empty
        // collection leaves the publisher at its own default.
        Collection<ModelType> modelTypes = request.getModelTypes();
        if (modelTypes != null && !modelTypes.isEmpty()) {
            appPublisher.modelTypes(modelTypes);
        }

        appPublisher.publish();
    }

    @ApiOperation(value = "Get App Revision", tags = "Packages", nickname = "executeActionForPackageRevision", produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the rights to execute the action.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/revisions/{revisionKey}", produces = "application/json")
    public ModelResponse executeActionForPackageRevision(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "revisionKey", value = "The key of the revision") @PathVariable String revisionKey,
        @RequestBody PackageRevisionActionRequest request
    ) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // Each branch below assigns this variable or throws, which is what lets the final mapping
        // line compile.
        Model copiedModel;
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);
        PackageRevision packageRevision = getPackageRevisionForPackage(packageModel, revisionKey);
        PackageRevisionActionRequest.Action action = request.getAction();
        
        // Two enum values each lead to the same revert branch and the same copy branch, so either
        // name of a pair behaves identically.
        if (PackageRevisionActionRequest.Action.revertCurrentPackage == action || PackageRevisionActionRequest.Action.revertCurrentApp == action) {
            if (restApiInterceptor != null) {
                restApiInterceptor.revertPackageToRevision(workspace, packageModel, packageRevision);
            }
            
            // Reverting copies the revision's content back into the package it was taken from, so
            // source and target are the same package.
            copiedModel = modelService.copyRevisionIntoPackage(packageRevision.getId(), packageModel.getId());
        } else if (PackageRevisionActionRequest.Action.copyIntoPackage == action || PackageRevisionActionRequest.Action.copyIntoApp == action) {
            // Copying into a package needs a target package key. A workspace key is optional.
            if (StringUtils.isEmpty(request.getPackageKey())) {
                throw new FlowableIllegalArgumentException("packageKey has to be provided when copying a revision into another package");
            }

            Workspace targetAppWorkspace;
            // With no target workspace key, the target package is looked up in the source
            // workspace, and any tenantId in the request is ignored.
            if (StringUtils.isEmpty(request.getWorkspaceKey())) {
                targetAppWorkspace = workspace; 
            } else {
                targetAppWorkspace = getWorkspaceForAction(request.getWorkspaceKey(), request.getTenantId());
            }
            
            // The target package is resolved with the same packageType as the source, so a
            // revision from one package type is never copied into another type.
            Model app = getPackageInWorkspace(targetAppWorkspace, packageType, request.getPackageKey(), false);
            
            if (restApiInterceptor != null) {
                // This hook receives the source workspace but the target package.
                restApiInterceptor.copyRevisionIntoPackage(workspace, app, packageRevision);
            }
            
            copiedModel = modelService.copyRevisionIntoPackage(packageRevision.getId(), app.getId());
        } else if (PackageRevisionActionRequest.Action.copyIntoWorkspace == action) {
            if (StringUtils.isEmpty(request.getWorkspaceKey())) {
                throw new FlowableIllegalArgumentException("workspaceKey has to be provided when copying a revision into a workspace");
            }
            
            // Unlike the copy-into-package branch, a workspace key is mandatory here, and it may
            // name a workspace in another tenant.
            Workspace targetWorkspace = getWorkspaceForAction(request.getWorkspaceKey(), request.getTenantId());

            if (restApiInterceptor != null) {
                // This hook receives the target workspace, not the one the revision came from.
                restApiInterceptor.copyRevisionIntoWorkspace(targetWorkspace, packageRevision);
            }
            
            copiedModel = modelService.copyRevisionIntoWorkspace(packageRevision.getId(), targetWorkspace.getId());
        } else {
            // A null action also reaches this branch, and in that case the message reads "Invalid
            // action null".
            throw new FlowableIllegalArgumentException("Invalid action " + action + " for revision " + revisionKey + " in "
                + packageType + " " + packageKey + " in workspace " + workspaceKey);
        }

        return modelMapper.map(copiedModel);
    }

    /**
     * Finds the target workspace of a copy by key. If a tenantId is given, the query is restricted
     * to that tenant, which only super admins may do; anyone else is refused before the query
     * runs. Without a tenantId, the query is not scoped by tenant here. For example, key "sales"
     * with tenant "t2" succeeds only for a super admin, and then only if "sales" exists in tenant
     * "t2".
     */
    protected Workspace getWorkspaceForAction(String workspaceKey, String tenantId) {
        WorkspaceQuery query = workspaceResourceService.createWorkspaceQuery().key(workspaceKey);
        if (tenantId != null) {
            DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
            if (scope.hasSuperAdminRights()) {
                query.tenantId(tenantId);
            } else {
                throw new FlowableForbiddenException("Only super admins are allowed to copy revisions in different tenants");
            }
        }

        // An empty result raises not-found instead of returning null, so callers never receive a
        // null workspace.
        Workspace workspace = query.singleResult();
        if (workspace == null) {
            // The message names the tenant only when the lookup was scoped to one.
            if (tenantId != null) {
                throw new FlowableObjectNotFoundException("Workspace " + workspaceKey + " not found in tenant " + tenantId);
            }
            
            throw new FlowableObjectNotFoundException("Workspace " + workspaceKey + " not found");
        }

        return workspace;
    }

    /**
     * Looks up the revision by the package's id together with the revision key. It throws
     * not-found with the package type, key, workspace and tenant in the message, so every caller
     * can rely on a non-null result.
     */
    protected PackageRevision getPackageRevisionForPackage(Model packageModel, String revisionKey) {
        PackageRevision revision = modelHistoryService.createPackageRevisionQuery()
            .packageModelId(packageModel.getId())
            .key(revisionKey)
            .singleResult();

        if (revision == null) {
            throw new FlowableObjectNotFoundException("Package revision with key " + revisionKey + " not found for "
                + packageModel.getModelType() + " " + packageModel.getKey() + " in workspace " + packageModel.getWorkspaceKey() + " and tenant "
                + packageModel.getTenantId());
        }

        return revision;
    }

}
