/*
 * Exposes HTTP endpoints that pass uploaded multipart files to a ModelImporter. The upload can be
 * a single model file, a zip package or several model files, and the target can be a workspace, an
 * existing model or an existing package. Each handler runs a license check, rejects missing files
 * and unsupported types, and checks filename suffix and content type against the lookup maps built
 * in the constructor. It then resolves the workspace and any target model or package, calls the
 * optional interceptor, builds an importer and maps the importer's result into the response.
 * Shared helpers at the bottom open the upload streams, close them after the importer returns and
 * turn the importStrategy string into importer settings. The two maps filled in the constructor
 * are the class's mutable state; within this class they are only read after construction.
 */
package com.jalvibex.design.rest.service.api.model._import;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelImportResult;
import com.jalvibex.design.engine.api.runtime.ModelImporter;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.runtime.ResourceModelData;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.rest.service.api.util.ContentMediaTypeResolver;
import com.jalvibex.design.rest.service.api.util.ContentTypeUtil;
import com.jalvibex.design.rest.service.api.util.ZipRestUtils;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Workspace, model and package lookups (getWorkspaceByKey, getModelInWorkspace,
 * getPackageInWorkspace, getModelAndPackageInWorkspace) and the modelService field come from
 * BaseModelResource, which receives the workspace services and model service passed up by the
 * constructor.
 */
@RestController
public class ModelImportResource extends BaseModelResource {

    protected final LicenseCheckService licenseCheckService;
    /**
     * Converts the importer's ModelImportResult into the response body; the multi-file endpoint
     * uses a two-argument form that also takes detailsKey.
     */
    protected final ModelImportMapper modelImportMapper;
    /**
     * Handed to every content-type validation call in this class so that ContentTypeUtil can judge
     * the uploaded file's media type.
     */
    protected final ContentMediaTypeResolver contentMediaTypeResolver;
    /**
     * Null when no DesignRestApiInterceptor bean exists, because the constructor takes it from
     * ObjectProvider.getIfAvailable; that is why every handler checks it for null before calling
     * it.
     */
    protected final DesignRestApiInterceptor restApiInterceptor;

    /**
     * Maps a lower-case file suffix to the content types accepted for it. Only
     * importModelsIntoPackage reads it, because that endpoint has no model type in its path and
     * must judge each file by its suffix alone. Its keys are maintained separately from
     * modelTypes, so a newly importable type needs an entry in each map where it should be
     * accepted.
     */
    protected Map<String, List<String>> contentTypes = new HashMap<>();
    /**
     * For each importable model type, the left list holds the allowed filename suffixes and the
     * right list the allowed content types. A type with no entry, such as palette, is rejected by
     * the containsKey checks. It is read by the four single-file endpoints and never by the zip or
     * multi-file paths, which use the literal "zip" and contentTypes instead.
     */
    protected Map<ModelType, Pair<List<String>, List<String>>> modelTypes = new EnumMap<>(ModelType.class);

    /**
     * Spring supplies the collaborators; the workspace services and model service go to
     * BaseModelResource. All map entries are added here, so both lookup maps are complete before
     * any handler can run.
     */
    public ModelImportResource(WorkspaceResourceService workspaceResourceService,
                               WorkspacePermissionService workspacePermissionService,
                               ModelService modelService,
                               ModelImportMapper modelImportMapper,
                               ContentMediaTypeResolver contentMediaTypeResolver,
                               LicenseCheckService licenseCheckService,
                               ObjectProvider<DesignRestApiInterceptor> restApiInterceptor) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelImportMapper = modelImportMapper;
        this.contentMediaTypeResolver = contentMediaTypeResolver;
        this.licenseCheckService = licenseCheckService;
        // getIfAvailable yields null instead of failing when no interceptor bean is configured,
        // which makes the interceptor optional for this controller.
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();

        // Both lists include text/plain, so a model file sent with a generic text content type can
        // still pass the content-type check for XML-based and JSON-based types alike. The same two
        // list instances are shared by many map entries; Arrays.asList gives fixed-size lists, so
        // no entry can grow or shrink them.
        List<String> xmlContentTypes = Arrays.asList("text/plain", "text/xml", "application/xml");
        List<String> jsonContentTypes = Arrays.asList("text/plain", "application/json");

        contentTypes.put("bpmn", xmlContentTypes);
        // The left list is passed to validateAllowedFileUploadSuffixes for BPMN uploads, so both
        // the type's own "bpmn" ending and the generic "xml" ending are offered; most other types
        // follow the same pattern of own name plus "xml" or "json".
        modelTypes.put(ModelType.bpmn, Pair.of(Arrays.asList("bpmn", "xml"), xmlContentTypes));

        contentTypes.put("xml", xmlContentTypes);

        contentTypes.put("form", jsonContentTypes);
        modelTypes.put(ModelType.form, Pair.of(Arrays.asList("form", "json"), jsonContentTypes));

        contentTypes.put("app", jsonContentTypes);
        modelTypes.put(ModelType.app, Pair.of(Arrays.asList("app", "json"), jsonContentTypes));

        contentTypes.put("dmn", xmlContentTypes);
        modelTypes.put(ModelType.dmn, Pair.of(Arrays.asList("dmn", "xml"), xmlContentTypes));
        // decisionService shares the dmn suffixes and XML content types with dmn, so the file
        // checks alone cannot tell the two apart; the modelType path variable decides which type
        // the importer is told.
        modelTypes.put(ModelType.decisionService, Pair.of(Arrays.asList("dmn", "xml"), xmlContentTypes));

        contentTypes.put("cmmn", xmlContentTypes);
        modelTypes.put(ModelType.cmmn, Pair.of(Arrays.asList("cmmn", "xml"), xmlContentTypes));

        contentTypes.put("action", jsonContentTypes);
        modelTypes.put(ModelType.action, Pair.of(Arrays.asList("action", "json"), jsonContentTypes));

        contentTypes.put("document", jsonContentTypes);
        modelTypes.put(ModelType.document, Pair.of(Arrays.asList("document", "json"), jsonContentTypes));

        contentTypes.put("json", jsonContentTypes);

        contentTypes.put("user", jsonContentTypes);
        modelTypes.put(ModelType.user, Pair.of(Arrays.asList("user", "json"), jsonContentTypes));

        contentTypes.put("page", jsonContentTypes);
        modelTypes.put(ModelType.page, Pair.of(Arrays.asList("page", "json"), jsonContentTypes));

        contentTypes.put("policy", jsonContentTypes);
        modelTypes.put(ModelType.security, Pair.of(Arrays.asList("policy", "json"), jsonContentTypes));

        contentTypes.put("data", jsonContentTypes);
        modelTypes.put(ModelType.dataObject, Pair.of(Arrays.asList("data", "json"), jsonContentTypes));

        contentTypes.put("tpl", jsonContentTypes);
        // Liquibase models are accepted only with the xml suffix and XML content types, with no
        // type-specific suffix. There is no liquibase key in contentTypes, so the multi-file
        // endpoint sees such a file only through its generic "xml" suffix.
        modelTypes.put(ModelType.liquibase, Pair.of(Arrays.asList("xml"), xmlContentTypes));
        modelTypes.put(ModelType.template, Pair.of(Arrays.asList("template", "json"), jsonContentTypes));

        // The "tpl" and "tplvariation" keys exist only in contentTypes; the template model type
        // itself is validated against "template" and "json" in the single-file endpoints.
        contentTypes.put("tplvariation", jsonContentTypes);

        contentTypes.put("service", jsonContentTypes);
        modelTypes.put(ModelType.service, Pair.of(Arrays.asList("service", "json"), jsonContentTypes));

        contentTypes.put("channel", jsonContentTypes);
        modelTypes.put(ModelType.channel, Pair.of(Arrays.asList("channel", "json"), jsonContentTypes));

        contentTypes.put("event", jsonContentTypes);
        modelTypes.put(ModelType.event, Pair.of(Arrays.asList("event", "json"), jsonContentTypes));

        contentTypes.put("query", jsonContentTypes);
        modelTypes.put(ModelType.query, Pair.of(Arrays.asList("query", "json"), jsonContentTypes));

        contentTypes.put("extractor", jsonContentTypes);
        modelTypes.put(ModelType.variableExtractor, Pair.of(Arrays.asList("extractor", "json"), jsonContentTypes));

        contentTypes.put("sequence", jsonContentTypes);
        modelTypes.put(ModelType.sequence, Pair.of(Arrays.asList("sequence", "json"), jsonContentTypes));

        contentTypes.put("dictionary", jsonContentTypes);
        modelTypes.put(ModelType.dataDictionary, Pair.of(Arrays.asList("dictionary", "json"), jsonContentTypes));

        contentTypes.put("sla", jsonContentTypes);
        modelTypes.put(ModelType.sla, Pair.of(Arrays.asList("sla", "json"), jsonContentTypes));

        contentTypes.put("dashboardcomponent", jsonContentTypes);
        modelTypes.put(ModelType.dashboardComponent, Pair.of(Arrays.asList("dashboardcomponent", "json"), jsonContentTypes));

        contentTypes.put("plugin", jsonContentTypes);
        modelTypes.put(ModelType.plugin, Pair.of(Arrays.asList("plugin", "json"), jsonContentTypes));

        contentTypes.put("plugintask", jsonContentTypes);
        modelTypes.put(ModelType.pluginTask, Pair.of(Arrays.asList("plugintask", "json"), jsonContentTypes));

        contentTypes.put("agent", jsonContentTypes);
        modelTypes.put(ModelType.agent, Pair.of(Arrays.asList("agent", "json"), jsonContentTypes));
        contentTypes.put("knowledgebase", jsonContentTypes);
        modelTypes.put(ModelType.knowledgeBase, Pair.of(Arrays.asList("knowledgebase", "json"), jsonContentTypes));

        contentTypes.put("masterdata", jsonContentTypes);
        modelTypes.put(ModelType.masterData, Pair.of(Arrays.asList("masterdata", "json"), jsonContentTypes));
    }

    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "The file that contains the contents for the import", required = true, paramType = "form", type = "file"),
            @ApiImplicitParam(name = "importStrategy", value = "The strategy for the import. If nothing is set then import is stopped when a clash happens", paramType = "form", type = "string", allowableValues = "overwriteOnClash,renewKeyOnClash"),
    })
    @ApiOperation(nickname = "importPackage", value = "Import a package in the workspace", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE, tags = {
            "Packages"
    })
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to import the app."),
            @ApiResponse(code = 409, message = "Indicates that a package with the key already exists in the workspace.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/import-{packageType:app|plugin}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelImportResultResponse importPackageModelInWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                                                                   @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                                                                   @ModelAttribute ImportModelRequest request) {
        // The license check runs first in every handler, ahead of any reading of the request or
        // any workspace lookup.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        MultipartFile importFile = request.getFile();
        // A missing file part and a zero-byte upload are treated alike: both stop the request
        // before any other validation or lookup.
        if (importFile == null || importFile.isEmpty()) {
            throw new FlowableIllegalArgumentException("import file is missing from request");
        }

        // ZipRestUtils.isZip is applied before the filename checks, so a non-zip upload is refused
        // with a message naming the package type, whatever its filename says.
        if (!ZipRestUtils.isZip(importFile)) {
            throw new FlowableIllegalArgumentException("Only allowed to import zip file when importing " + packageType);
        }

        // The name is lower-cased so the suffix comparison ignores case; for example "Release.ZIP"
        // is checked as "release.zip". This lower-cased copy is used only for validation.
        String filename = ContentTypeUtil.getFilehame(importFile).toLowerCase();
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, "zip");
        // A package upload must pass three separate checks: the zip content check above, the "zip"
        // suffix and the declared application/zip content type, which is checked with the help of
        // contentMediaTypeResolver.
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, importFile, "application/zip", contentMediaTypeResolver);

        // Here the workspace is resolved only after the file has passed every check, so an invalid
        // upload is rejected before the workspace lookup.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The interceptor receives the resolved Workspace and the raw request before any import
        // work starts; an exception thrown from it ends the request before the importer is
        // created.
        if (restApiInterceptor != null) {
            restApiInterceptor.importPackageModel(workspace, packageType, request);
        }

        // The importer gets the key and tenant id read from the resolved Workspace object, not the
        // path string. It gets no model or package id, which separates this plain workspace import
        // from the update and package endpoints.
        ModelImporter modelImporter = createModelImporter(request)
                .workspaceKey(workspace.getKey())
                .tenantId(workspace.getTenantId());
        // importModels opens the upload as a ZipInputStream and passes the package type along;
        // modelImportMapper turns the importer's result into the response.
        return modelImportMapper.map(importModels(modelImporter, packageType, importFile));
    }

    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "The file that contains the contents for the import", required = true, paramType = "form", type = "file"),
            @ApiImplicitParam(name = "importStrategy", value = "The strategy for the import. If nothing is set then import is stopped when a clash happens", paramType = "form", type = "string", allowableValues = "overwriteOnClash,renewKeyOnClash"),
    })
    @ApiOperation(nickname = "importModel", value = "Import a model in the workspace", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE, tags = {
            "Models"
    })
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to import the model."),
            @ApiResponse(code = 409, message = "Indicates that a model with the key already exists in the workspace.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/import-{modelType}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelImportResultResponse importModelInWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                                                            @ApiParam(name = "modelType", value = "The type of the model being imported") @PathVariable ModelType modelType,
                                                            @ModelAttribute ImportModelRequest request) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // Palette is rejected before the file is even inspected, and the message points callers to
        // a separate endpoint. Other types absent from modelTypes are rejected further down with a
        // generic message.
        if (modelType == ModelType.palette) {
            throw new FlowableIllegalArgumentException("Not allowed to import a palette within a workspace. Use the dedicated REST API for importing a palette");
        }

        MultipartFile importFile = request.getFile();
        if (importFile == null || importFile.isEmpty()) {
            throw new FlowableIllegalArgumentException("import file is missing from request");
        }

        // Any model type without an entry in modelTypes stops here, so modelTypes.get below always
        // finds an entry in this method.
        if (!modelTypes.containsKey(modelType)) {
            throw new FlowableIllegalArgumentException("unsupported model type to import " + modelType);
        }

        String filename = ContentTypeUtil.getFilehame(importFile).toLowerCase();
        Pair<List<String>, List<String>> modelTypeInfo = modelTypes.get(modelType);
        // For a form upload named "Customer.Form", the lower-cased "customer.form" is checked
        // against the suffixes form and json, and its content type against text/plain and
        // application/json.
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, modelTypeInfo.getLeft());
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, importFile, modelTypeInfo.getRight(), contentMediaTypeResolver);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        if (restApiInterceptor != null) {
            restApiInterceptor.importModel(workspace, modelType, request);
        }

        // Only workspace key and tenant id are set, with no model or package id, so this importer
        // is scoped to the workspace rather than to an existing model.
        ModelImporter modelImporter = createModelImporter(request)
                .workspaceKey(workspace.getKey())
                .tenantId(workspace.getTenantId());
        // importModel passes the file's content together with its original filename, not the
        // lower-cased copy used for validation.
        return modelImportMapper.map(importModel(modelImporter, modelType, importFile));
    }

    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "The file that contains the contents for the import", required = true, paramType = "form", type = "file"),
            @ApiImplicitParam(name = "importStrategy", value = "The strategy for the import. If nothing is set then import is stopped when a clash happens", paramType = "form", type = "string", allowableValues = "overwriteOnClash,renewKeyOnClash"),
    })
    @ApiOperation(nickname = "importAndUpdateModel", value = "Import and update a model in the workspace", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE, tags = {
            "Models"
    })
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to import the model."),
            @ApiResponse(code = 409, message = "Indicates that a model with the key already exists in the workspace.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelImportResultResponse importAndUpdateModelInWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                                                                     @ApiParam(name = "modelType", value = "The type of the model being imported") @PathVariable ModelType modelType,
                                                                     @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
                                                                     @ModelAttribute ImportModelRequest request) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        MultipartFile importFile = request.getFile();
        if (importFile == null || importFile.isEmpty()) {
            throw new FlowableIllegalArgumentException("import file is missing from request");
        }

        // App, plugin and palette cannot be updated through this generic endpoint; each gets its
        // own message naming the dedicated API. The file check above runs first here, so a request
        // without a file reports the missing file even for these types.
        if (modelType == ModelType.app) {
            throw new FlowableIllegalArgumentException("Not allowed to import and update an app within a workspace. "
                    + "Use the dedicated REST API for importing and updating an app");
        }
        if (modelType == ModelType.plugin) {
            throw new FlowableIllegalArgumentException("Not allowed to import and update a plugin within a workspace. "
                    + "Use the dedicated REST API for importing and updating a plugin");
        }
        if (modelType == ModelType.palette) {
            throw new FlowableIllegalArgumentException("Not allowed to import and update a palette within a workspace. "
                    + "Use the dedicated REST API for importing and updating a palette");
        }

        // After this guard, modelTypes.get below always has an entry for the type.
        if (!modelTypes.containsKey(modelType)) {
            throw new FlowableIllegalArgumentException("unsupported model type to import " + modelType);
        }

        String filename = ContentTypeUtil.getFilehame(importFile).toLowerCase();
        Pair<List<String>, List<String>> modelTypeInfo = modelTypes.get(modelType);
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, modelTypeInfo.getLeft());
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, importFile, modelTypeInfo.getRight(), contentMediaTypeResolver);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The existing model is looked up by type and key within the workspace; its id is what the
        // importer is given below, so the importer is pointed at that existing model.
        Model model = getModelInWorkspace(workspace, modelType, modelKey, false, false);
        if (restApiInterceptor != null) {
            restApiInterceptor.importAndUpdateModel(workspace, model, modelType, request);
        }

        // Neither workspaceKey nor tenantId is set here; the model id alone identifies the target.
        ModelImporter modelImporter = createModelImporter(request)
                .modelId(model.getId());
        return modelImportMapper.map(importModel(modelImporter, modelType, importFile));
    }
    
    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "The file that contains the contents for the import", required = true, paramType = "form", type = "file"),
            @ApiImplicitParam(name = "importStrategy", value = "The strategy for the import. If nothing is set then import is stopped when a clash happens", paramType = "form", type = "string", allowableValues = "overwriteOnClash,renewKeyOnClash"),
    })
    @ApiOperation(nickname = "importAndUpdatePackage", value = "Import a package by overwriting an existing package", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE, tags = {
            "Packages"
    })
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to import the package."),
            @ApiResponse(code = 409, message = "Indicates that a package or some other model with the key already exists in the workspace.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelImportResultResponse importAndUpdatePackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                                                            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                                                            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
                                                            @ModelAttribute ImportModelRequest request) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        MultipartFile importFile = request.getFile();
        if (importFile == null || importFile.isEmpty()) {
            throw new FlowableIllegalArgumentException("import file is missing from request");
        }

        if (!ZipRestUtils.isZip(importFile)) {
            throw new FlowableIllegalArgumentException("Only allowed to import zip file when importing " + packageType);
        }

        // In this handler the workspace and package are resolved and the interceptor runs before
        // the suffix and content-type checks, so a request naming an unknown package fails on the
        // lookup even when its filename would also be rejected.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);
        if (restApiInterceptor != null) {
            // The interceptor is given the model type that corresponds to the package type through
            // packageType.modelType(), so the model-update callback also serves the package model.
            restApiInterceptor.importAndUpdateModel(workspace, packageModel, packageType.modelType(), request);
        }

        String filename = ContentTypeUtil.getFilehame(importFile).toLowerCase();
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, "zip");
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, importFile, "application/zip", contentMediaTypeResolver);

        // packageModelId points the importer at the existing package, whereas
        // importPackageModelInWorkspace sets workspace key and tenant instead.
        ModelImporter modelImporter = createModelImporter(request)
                .packageModelId(packageModel.getId());
        return modelImportMapper.map(importModels(modelImporter, packageType, importFile));
    }

    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "The file that contains the contents for the import", required = true, paramType = "form", type = "file"),
            @ApiImplicitParam(name = "importStrategy", value = "The strategy for the import. If nothing is set then import is stopped when a clash happens", paramType = "form", type = "string", allowableValues = "overwriteOnClash,renewKeyOnClash"),
    })
    @ApiOperation(nickname = "importModelIntoPackage", value = "Import a model into the package", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE, tags = {
            "Packages",
            "Models"
    })
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to import the model."),
            @ApiResponse(code = 409, message = "Indicates that a model with the key already exists in the workspace.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/import-{modelType}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelImportResultResponse importModelIntoPackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                                                            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                                                            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
                                                            @ApiParam(name = "modelType", value = "The model type being imported") @PathVariable ModelType modelType,
                                                            @ModelAttribute ImportModelRequest request) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // The three excluded types are checked before the file here, so such a request fails on
        // its type even when no file was sent. Each message includes the package type from the
        // path.
        if (modelType == ModelType.palette) {
            throw new FlowableIllegalArgumentException("Not allowed to import a palette within " + packageType + ". "
                    + "Use the dedicated REST API for importing a palette");
        }
        if (modelType == ModelType.plugin) {
            throw new FlowableIllegalArgumentException("Not allowed to import a plugin within " + packageType + ". "
                    + "Use the dedicated REST API for importing a plugin");
        }
        if (modelType == ModelType.app) {
            throw new FlowableIllegalArgumentException("Not allowed to import an app within " + packageType + ". "
                    + "Use the dedicated REST API for importing and updating an app");
        }

        MultipartFile importFile = request.getFile();
        if (importFile == null || importFile.isEmpty()) {
            throw new FlowableIllegalArgumentException("import file is missing from request");
        }

        if (!modelTypes.containsKey(modelType)) {
            throw new FlowableIllegalArgumentException("unsupported model type to import " + modelType);
        }

        String filename = ContentTypeUtil.getFilehame(importFile).toLowerCase();
        Pair<List<String>, List<String>> modelTypeInfo = modelTypes.get(modelType);
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, modelTypeInfo.getLeft());
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, importFile, modelTypeInfo.getRight(), contentMediaTypeResolver);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The package must exist in the workspace; its id becomes the importer's packageModelId,
        // so the new model is imported against that package rather than against a workspace key
        // and tenant.
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);
        if (restApiInterceptor != null) {
            restApiInterceptor.importModel(workspace, packageModel, modelType, request);
        }

        ModelImporter modelImporter = createModelImporter(request)
                .packageModelId(packageModel.getId());
        return modelImportMapper.map(importModel(modelImporter, modelType, importFile));
    }
    
    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "The file that contains the contents for the import. Can be multiple.", required = true, paramType = "form", type = "file", allowMultiple = true),
            @ApiImplicitParam(name = "importStrategy", value = "The strategy for the import. If nothing is set then import is stopped when a clash happens. The strategy applies to all of the models files.", paramType = "form", type = "string", allowableValues = "overwriteOnClash,renewKeyOnClash"),
    })
    @ApiOperation(nickname = "importModelsIntoPackage", value = "Import multiple models into the package", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE, tags = {
            "Packages",
            "Models"
    })
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to import the models."),
            @ApiResponse(code = 409, message = "Indicates that a model with the key already exists in the workspace.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/import-multiple", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelImportResultResponse importModelsIntoPackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                                                             @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                                                             @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
                                                             @ApiParam(name = "detailsKey", value = "The key of the model that should be returned as 'details' in the response.") @RequestParam(required = false) String detailsKey,
                                                             @RequestPart(value = "file", required = false) List<MultipartFile> files,
                                                             @RequestPart(value = "importStrategy", required = false) String importStrategy) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // Both request parts are declared optional, so Spring passes null instead of failing; this
        // check then gives its own message when no file part arrives or the list is empty.
        if (files == null || files.isEmpty()) {
            throw new FlowableIllegalArgumentException("At least one or multiple 'file' parts are required.");
        }

        // Workspace, package and interceptor are all handled before any file is validated, so the
        // interceptor receives files that have not been checked yet and the raw importStrategy
        // string.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);
        if (restApiInterceptor != null) {
            restApiInterceptor.importModels(workspace, packageModel, files, importStrategy);
        }

        // Every file is validated before anything is imported, so one bad file rejects the whole
        // batch and none of the files is imported.
        for (MultipartFile importFile : files) {
            String filename = ContentTypeUtil.getFilehame(importFile).toLowerCase();

            // The suffix is the text after the last dot and stays empty when there is no dot or
            // the dot is last. For example, "process.bpmn" has its last dot at index 7 and length
            // 12, so the suffix is "bpmn"; "a.b.json" yields "json"; "archive." has its dot at
            // index 7 and length 8, so the suffix stays empty; "readme" has no dot and also stays
            // empty.
            String suffix = "";
            if (filename.contains(".")) {
                int fileSuffixIndex = filename.lastIndexOf(".");
                if (filename.length() > (fileSuffixIndex + 1)) {
                    suffix = filename.substring(fileSuffixIndex + 1);
                }
            }

            // An empty suffix or one missing from contentTypes rejects the request. Matching uses
            // the lower-cased name, so "Order.BPMN" is accepted as "bpmn". No separate suffix
            // validation follows, because the suffix was just matched against the map.
            if (StringUtils.isEmpty(suffix) || !contentTypes.containsKey(suffix)) {
                throw new FlowableIllegalArgumentException("Unsupported file extenstion for filename " + filename);
            }

            List<String> contentTypeInfo = contentTypes.get(suffix);
            ContentTypeUtil.validateAllowedFileUploadContentType(filename, importFile, contentTypeInfo, contentMediaTypeResolver);
        }

        // The strategy comes from its own request part rather than from an ImportModelRequest, so
        // the String overload of createModelImporter is used and one strategy applies to every
        // file in the batch.
        ModelImporter modelImporter = createModelImporter(importStrategy)
                .packageModelId(packageModel.getId());
        // detailsKey, which may be null, is passed to the mapper together with the result so it
        // can pick the model to return as details.
        return modelImportMapper.map(importModels(modelImporter, files), detailsKey);
    }

    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "The file that contains the contents for the import", required = true, paramType = "form", type = "file"),
            @ApiImplicitParam(name = "importStrategy", value = "The strategy for the import. If nothing is set then import is stopped when a clash happens", paramType = "form", type = "string", allowableValues = "overwriteOnClash,renewKeyOnClash"),
    })
    @ApiOperation(nickname = "importAndUpdateModelFromPackage", value = "Import and update a model from a package", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE, tags = {
            "Packages",
            "Models"
    })
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to import and update the model."),
            @ApiResponse(code = 409, message = "Indicates that a model with the key already exists in the workspace.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelImportResultResponse importAndUpdateModelFromPackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                                                                     @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                                                                     @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
                                                                     @ApiParam(name = "modelType", value = "The model type being imported") @PathVariable ModelType modelType,
                                                                     @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
                                                                     @ModelAttribute ImportModelRequest request) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // Same type exclusions as importModelIntoPackage, checked before the file, here for
        // updating a model inside a package.
        if (modelType == ModelType.palette) {
            throw new FlowableIllegalArgumentException("Not allowed to import and update a palette within " + packageType + ". "
                    + "Use the dedicated REST API for importing and updating a palette");
        }
        if (modelType == ModelType.plugin) {
            throw new FlowableIllegalArgumentException("Not allowed to import and update a plugin within " + packageType + ". "
                    + "Use the dedicated REST API for importing and updating a plugin");
        }
        if (modelType == ModelType.app) {
            throw new FlowableIllegalArgumentException("Not allowed to import and update an app within " + packageType + ". "
                    + "Use the dedicated REST API for importing and updating an app");
        }

        MultipartFile importFile = request.getFile();
        if (importFile == null || importFile.isEmpty()) {
            throw new FlowableIllegalArgumentException("import file is missing from request");
        }

        if (!modelTypes.containsKey(modelType)) {
            throw new FlowableIllegalArgumentException("unsupported model type to import " + modelType);
        }

        String filename = ContentTypeUtil.getFilehame(importFile).toLowerCase();
        Pair<List<String>, List<String>> modelTypeInfo = modelTypes.get(modelType);
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, modelTypeInfo.getLeft());
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, importFile, modelTypeInfo.getRight(), contentMediaTypeResolver);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // Both the model and the package are resolved together. The interceptor is given the
        // model, and the importer is given the model id.
        Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey, modelType, modelKey, false, false);
        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();
        if (restApiInterceptor != null) {
            restApiInterceptor.importAndUpdateModel(workspace, model, modelType, request);
        }

        // As in importAndUpdateModelInWorkspace, only the model id is given to the importer, with
        // no workspace key, tenant or package id.
        ModelImporter modelImporter = createModelImporter(request)
                .modelId(model.getId());
        return modelImportMapper.map(importModel(modelImporter, modelType, importFile));
    }

    /**
     * Feeds several uploaded files to the importer as one batch. Each MultipartFile is exposed as
     * a Spring Resource and wrapped in a ResourceModelData. Because streams are lazy, each wrapper
     * is created only when the importer advances the iterator. The try-with-resources closes the
     * stream once importModels returns or throws.
     */
    protected ModelImportResult importModels(ModelImporter modelImporter, Collection<MultipartFile> files) {
        try (Stream<ModelImporter.ModelData> modelDataStream = files.stream().map(MultipartFile::getResource).map(ResourceModelData::new)) {
            return modelImporter.importModels(modelDataStream.iterator());
        }
    }

    /**
     * Reads a zip package upload. The ZipInputStream wraps the multipart stream, and both are
     * declared as resources, so they are closed in reverse order whether the importer succeeds or
     * throws. Any IOException raised inside the try becomes an UncheckedIOException that keeps the
     * original cause.
     */
    protected ModelImportResult importModels(ModelImporter modelImporter, PackageType packageType, MultipartFile importFile) {
        try (InputStream inputStream = importFile.getInputStream(); ZipInputStream importStream = new ZipInputStream(inputStream)) {
            return modelImporter.importModels(packageType, importStream);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read import file", e);
        }
    }

    /**
     * Imports a single model file. The importer receives the client's original filename, the model
     * type and an open stream, and the stream is closed once the importer returns or throws.
     * IOException is rethrown as UncheckedIOException.
     */
    protected ModelImportResult importModel(ModelImporter modelImporter, ModelType modelType, MultipartFile importFile) {
        try (InputStream importStream = importFile.getInputStream())
        {
            return modelImporter.importModel(importFile.getOriginalFilename(), modelType, importStream);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read import file", e);
        }
    }

    /**
     * Takes only the strategy string from the form-bound request; the callers handle the request's
     * file separately.
     */
    protected ModelImporter createModelImporter(ImportModelRequest request) {
        return createModelImporter(request.getImportStrategy());
    }

    /**
     * Builds an importer for the calling user: the current security scope supplies the user id and
     * group keys, and validateSharedWorkspaceAccess is enabled on every importer made here.
     * Callers then add the workspace, model or package target on top of this shared base.
     */
    protected ModelImporter createModelImporter(String importStrategy) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        ModelImporter modelImporter = modelService.createModelImporter()
                .importUserId(scope.getUserId())
                .importUserGroupKeys(scope.getGroupKeys())
                .validateSharedWorkspaceAccess();

        // Null means no strategy was sent, and the importer is returned without overwriteOnClash
        // or renewKeyOnClash. The comparison uses equals, so case must match exactly; for example
        // "OverwriteOnClash" or an empty string falls through to the exception.
        if (importStrategy != null) {
            if ("overwriteOnClash".equals(importStrategy)) {
                modelImporter.overwriteOnClash();
            } else if ("renewKeyOnClash".equals(importStrategy)) {
                modelImporter.renewKeyOnClash();
            } else {
                // An unknown strategy is detected only here, which comes after the handler has
                // validated the file, resolved the workspace and called the interceptor.
                throw new FlowableIllegalArgumentException("Import strategy " + importStrategy + " is not supported");
            }
        }

        return modelImporter;
    }
}
