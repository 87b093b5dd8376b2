/*
 * REST endpoints that export a whole package as a zip, or a single model (current or a given
 * version) either raw or zipped. Each endpoint resolves the workspace and the model or package,
 * calls the optional API interceptor and then drives a ModelService exporter with the current
 * user's id and tenant. Single-model exports go through a shared rule: exactly one exported
 * content is returned raw with a content type chosen from its file suffix, and anything else
 * becomes a zip. The package export also runs a license check and an audit callback, and names its
 * zip after the package key or name depending on a property.
 */
package com.jalvibex.design.rest.service.api.model.export;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelExportResult;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.PackageExporter;
import com.jalvibex.design.engine.impl.util.ExportUtil;
import com.jalvibex.design.rest.service.api.DesignAuditInterceptor;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.rest.service.api.util.ZipRestUtils;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ContentDisposition;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModelExportResource extends BaseModelResource {
    
    /**
     * File suffix to content type for raw single-file downloads; any suffix not listed here is
     * served as JSON by createResponse.
     */
    private static final Map<String, MediaType> MEDIA_TYPE_BY_SUFFIX = new HashMap<>();
    static {
        MEDIA_TYPE_BY_SUFFIX.put("bpmn", MediaType.APPLICATION_XML);
        MEDIA_TYPE_BY_SUFFIX.put("cmmn", MediaType.APPLICATION_XML);
        MEDIA_TYPE_BY_SUFFIX.put("dmn", MediaType.APPLICATION_XML);
        MEDIA_TYPE_BY_SUFFIX.put("xml", MediaType.APPLICATION_XML);
    }
    
    /**
     * When true, package zips are named after the package key; by default they use the package
     * name.
     */
    @Value("${flowable.design.rest.use-app-key-in-file-name-for-export:false}")
    protected boolean useAppKeyInFileNameForExport = false;

    protected final LicenseCheckService licenseCheckService;
    protected final DesignRestApiInterceptor restApiInterceptor;
    protected final DesignAuditInterceptor auditInterceptor;

    public ModelExportResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
                    ModelService modelService, LicenseCheckService licenseCheckService, ObjectProvider<DesignRestApiInterceptor> restApiInterceptorProvider,
                    ObjectProvider<DesignAuditInterceptor> auditInterceptorProvider) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.licenseCheckService = licenseCheckService;
        // getIfAvailable yields null when no such bean exists, which is why every use of both
        // interceptors is null-checked.
        this.restApiInterceptor = restApiInterceptorProvider.getIfAvailable();
        this.auditInterceptor = auditInterceptorProvider.getIfAvailable();
    }

    /**
     * Exports a package. The order is fixed: license check, lookups, API interceptor, audit
     * callback and then the export, so a failing check or lookup stops the request before anything
     * is exported or audited.
     */
    @ApiOperation(value = "Export a package", nickname = "exportPackage", tags = {"Packages"}, 
            consumes = "application/json", produces = "application/zip")
    @ApiResponses(value = {
                    @ApiResponse(code = 201, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to export the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/export", produces = "application/zip")
    public ResponseEntity<byte[]> export(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                    @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
                    @ModelAttribute ExportPackageRequest request) {

        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);
        
        if (restApiInterceptor != null) {
            restApiInterceptor.exportPackage(workspace, packageModel, request);
        }

        if (auditInterceptor != null) {
            auditInterceptor.exportedPackage(packageModel);
        }

        // The exporter is a builder: the options below only take effect because they are set
        // before export() is called.
        PackageExporter appExporter = modelService
                        .createPackageExporter()
                        .packageId(packageModel.getId());

        if (request.isExcludeChildReferences()) {
            appExporter.excludeChildReferences();
        }
        if (request.isExcludePackageDocuments()) {
            appExporter.excludePackageDocuments();
        }

        // A null or empty model type list is not passed on, leaving the exporter's own default
        // selection.
        Collection<ModelType> modelTypes = request.getModelTypes();
        if (modelTypes != null && !modelTypes.isEmpty()) {
            appExporter.modelTypes(modelTypes);
        }

        // The export runs for the current user's id and tenant taken from the security scope.
        appExporter.userId(scope.getUserId()).userTenantId(scope.getTenantId());

        ModelExportResult result = appExporter.export();

        // Example: for a package with key "orders" and name "Order App", the file is "orders.zip"
        // when the property is on and "Order App.zip" otherwise.
        String fileName;
        if (useAppKeyInFileNameForExport) {
            fileName = packageModel.getKey();

        } else {
            fileName = packageModel.getName();
        }

        return createZipResponse(fileName + ".zip", result);
    }
    
    /**
     * Zips every exported content into one byte array and sends it as an attachment with the given
     * UTF-8 file name.
     */
    protected ResponseEntity<byte[]> createZipResponse(String filename, ModelExportResult exportResult) {
        // The lambda supplies the exception raised when writing the zip fails, reported as a
        // FlowableException with a fixed message.
        byte[] outputBytes = ExportUtil.exportAsZipBytes(exportResult, ex -> new FlowableException("Failed to write data"));
        return ResponseEntity.ok()
                        .contentType(ZipRestUtils.APPLICATION_ZIP_MEDIA)
                        .header("Content-Disposition", ContentDisposition.attachment().filename(filename, StandardCharsets.UTF_8).build().toString())
                        .body(outputBytes);
    }
    
    /**
     * Sends one exported content as its own attachment, named after the content.
     */
    protected ResponseEntity<byte[]> createResponse(ModelExportResult.ExportedContent exportedContent) {
        // The type comes from the text after the last dot: "process.bpmn" gives XML, while
        // "form.json" or a name without a dot (empty suffix) falls back to JSON.
        return ResponseEntity.ok()
                .contentType(MEDIA_TYPE_BY_SUFFIX.getOrDefault(StringUtils.substringAfterLast(exportedContent.getName(), '.'), MediaType.APPLICATION_JSON))
                .header("Content-Disposition", 
                                ContentDisposition.attachment().filename(exportedContent.getName(), StandardCharsets.UTF_8).build().toString())
                .body(exportedContent.getBytes());
    }
    
    /**
     * Exports the current version of one model found through a package.
     */
    @ApiOperation(value = "Export Model in Package", nickname = "exportModelInPackage",
            produces = MediaType.APPLICATION_JSON_VALUE, tags = {"Packages", "Models"})
    @ApiResponses(value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/export")
    public ResponseEntity<byte[]> exportModelInPackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                    @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
                    @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
                    @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        Workspace workspace = getWorkspaceByKey(workspaceKey);

        Pair<Model, Model> modelAndPackage = null;
        // Shared workspaces use a different lookup from normal ones; the historic export below
        // always uses the workspace-only lookup.
        if (isSharedWorkspace(workspace)) {
            modelAndPackage = getModelAndPackageInWorkspaceOrSharedWorkspace(workspace, packageType, packageKey, modelType, modelKey);
        } else {
            modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, false,false);
        }

        // The pair holds the model on the left and its package on the right.
        Model packageModel = modelAndPackage.getRight();
        Model model = modelAndPackage.getLeft();
        
        if (restApiInterceptor != null) {
            restApiInterceptor.exportModel(workspace, packageModel, model);
        }

        ModelExportResult result = modelService
                        .createModelExporter()
                        .modelId(model.getId())
                        .userId(scope.getUserId())
                        .userTenantId(scope.getTenantId())
                        .export();

        Collection<ModelExportResult.ExportedContent> exportedContents = result.getExportedContents();
        // Exactly one content is returned raw; zero or several go into a zip named after the model
        // key, e.g. "invoice-contents.zip".
        if (exportedContents.size() == 1) {
            return createResponse(exportedContents.iterator().next());
        }
        
        return createZipResponse(model.getKey() + "-contents.zip", result);
    }

    /**
     * Exports the current version of a model looked up directly in a workspace, with no package
     * involved, and applies the same raw-or-zip rule.
     */
    @ApiOperation(value = "Export Model in Workspace", nickname = "exportModelInWorkspace",
            produces = MediaType.APPLICATION_JSON_VALUE, tags = {"Models"})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}/export")
    public ResponseEntity<byte[]> exportModelInWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
                    @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        Workspace workspace = getWorkspaceByKey(workspaceKey);

        Model model = getModelInWorkspace(workspace, modelType, modelKey, false, false);

        if (restApiInterceptor != null) {
            restApiInterceptor.exportModel(workspace, model);
        }

        ModelExportResult result = modelService
                .createModelExporter()
                .modelId(model.getId())
                .userId(scope.getUserId())
                .userTenantId(scope.getTenantId())
                .export();

        Collection<ModelExportResult.ExportedContent> exportedContents = result.getExportedContents();
        if (exportedContents.size() == 1) {
            return createResponse(exportedContents.iterator().next());
        }

        return createZipResponse(model.getKey() + "-contents.zip", result);
    }

    /**
     * Exports a specific stored version of a model found through a package; the version number is
     * passed on both to the interceptor and to the exporter.
     */
    @ApiOperation(value = "Export Historic Model in Package", nickname = "exportHistoricModelInPackage",
            produces = MediaType.APPLICATION_JSON_VALUE, tags = {"Packages", "Models"})
    @ApiResponses(value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/versions/{version}/export", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<byte[]> exportHistoricModelInPackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                    @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
                    @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
                    @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
                    @ApiParam(name = "version", value = "The version of the model") @PathVariable int version) {

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        Workspace workspace = getWorkspaceByKey(workspaceKey);

        // Unlike exportModelInPackage, there is no shared-workspace branch here.
        Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, false, false);

        Model packageModel = modelAndPackage.getRight();
        Model model = modelAndPackage.getLeft();
        
        if (restApiInterceptor != null) {
            restApiInterceptor.exportModel(workspace, packageModel, model, version);
        }

        // Identical to the current-version export apart from version(version), which selects the
        // historic version to export.
        ModelExportResult result = modelService
                        .createModelExporter()
                        .modelId(model.getId())
                        .version(version)
                        .userId(scope.getUserId())
                        .userTenantId(scope.getTenantId())
                        .export();

        Collection<ModelExportResult.ExportedContent> exportedContents = result.getExportedContents();
        if (exportedContents.size() == 1) {
            return createResponse(exportedContents.iterator().next());
        }

        return createZipResponse(model.getKey() + "-contents.zip", result);
    }
}
