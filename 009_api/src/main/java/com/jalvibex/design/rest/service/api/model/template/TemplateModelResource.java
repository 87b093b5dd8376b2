/*
 * Serves HTTP endpoints that upload, replace, describe, download and delete files attached to
 * template models. Each operation comes in two forms: one addresses the model through a package,
 * and one addresses it directly in a workspace. Write requests follow a fixed order. They resolve
 * the workspace and model through inherited lookups, give an optional interceptor a chance to act,
 * check the file name and content type against the configured lists, and then pass the stream to
 * the template model service through a builder. Read requests skip the interceptor. They turn the
 * stored resource into either a JSON summary or a raw byte download. The only shared state is
 * configuration, fixed at construction.
 */
package com.jalvibex.design.rest.service.api.model.template;

import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.template.TemplateModelService;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.rest.service.api.model.ModelResourceResponse;
import com.jalvibex.design.rest.service.api.util.ContentMediaTypeResolver;
import com.jalvibex.design.rest.service.api.util.ContentTypeUtil;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every route starts with /workspaces/{workspaceKey}. The package forms add
 * {packageType}s/{packageKey}, where the bound PackageType value is followed by a literal "s" in
 * the URL. Both forms then continue with models/template/{modelKey}/templates.
 */
@RestController
public class TemplateModelResource extends BaseModelResource {

    /**
     * Every create, update, read and delete of a resource goes through this service. The handlers
     * never touch storage themselves.
     */
    protected final TemplateModelService templateModelService;
    /**
     * Used only by the content-type validation step of the upload and update handlers.
     */
    protected final ContentMediaTypeResolver contentMediaTypeResolver;
    /**
     * Null when no interceptor bean exists, so each call site checks for null before using it.
     */
    protected final DesignRestApiInterceptor restApiInterceptor;
    /**
     * Null when the property supplied no values. The value, null or list, is passed unchanged to
     * the suffix validation, which decides how to treat a missing list.
     */
    protected List<String> allowedFileUploadSuffixes;
    /**
     * Null when the property supplied no values. The value, null or list, is passed unchanged to
     * the content-type validation, which decides how to treat a missing list.
     */
    protected List<String> allowedFileUploadMediaTypes;

    /**
     * The interceptor arrives as an ObjectProvider, so the controller can be created even when no
     * such bean is defined. The two list properties default to empty through the trailing colon in
     * their placeholders.
     */
    public TemplateModelResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
                    ModelService modelService, TemplateModelService templateModelService,
                    ContentMediaTypeResolver contentMediaTypeResolver, ObjectProvider<DesignRestApiInterceptor> restApiInterceptor,
                    @Value("${flowable.design.document.allowed-file-upload-suffixes:}") String[] allowedFileUploadSuffixValues,
                    @Value("${flowable.design.document.allowed-file-upload-media-types:}") String[] allowedFileUploadMediaTypeValues) {

        // The parent keeps the workspace and model services that back the inherited lookups, such
        // as getWorkspaceByKey and getModelInWorkspace.
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.templateModelService = templateModelService;
        this.contentMediaTypeResolver = contentMediaTypeResolver;
        // getIfAvailable returns null when no matching bean exists. It fails if more than one
        // candidate exists and none is primary.
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
        // Spring splits a comma-separated property into the array, so "docx,pdf" arrives as
        // ["docx", "pdf"]. The empty default yields no values, which leaves the field null.
        // Arrays.asList gives a fixed-size list backed by that array.
        if (allowedFileUploadSuffixValues != null && allowedFileUploadSuffixValues.length > 0) {
            allowedFileUploadSuffixes = Arrays.asList(allowedFileUploadSuffixValues);
        }
        // Same conversion as above, for values such as "application/pdf,text/plain". An empty or
        // missing array leaves the field null.
        if (allowedFileUploadMediaTypeValues != null && allowedFileUploadMediaTypeValues.length > 0) {
            allowedFileUploadMediaTypes = Arrays.asList(allowedFileUploadMediaTypeValues);
        }
    }

    /**
     * Creates a new resource on a template model that lives inside a package. It answers 201 with
     * the id, name and creation time of the stored resource.
     */
    @ApiImplicitParams({
        @ApiImplicitParam(name = "fileContent", value = "The file that contains the contents for the resource", required = true, paramType = "form", type = "file")
    })
    @ApiOperation(value = "Upload Template resource for model in package", nickname = "uploadTemplateResourceInPackage", tags = { "Packages", "Templates" }, produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, code = 201)
    @ApiResponses(value = {
                    @ApiResponse(code = 201, message = "Indicates the resource was created."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.") })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/template/{modelKey}/templates", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public ModelResourceResponse uploadTemplateResourceForModelInPackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                    @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
                    @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
                    @RequestParam("fileContent") MultipartFile file) {

        // The workspace is loaded up front because the interceptor call below needs it as well as
        // the models.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The left element of the pair is used as the template model and the right element as its
        // package model. The two trailing false flags are passed the same way by every lookup in
        // this class.
        Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspaceKey, packageType, packageKey, ModelType.template, modelKey, false, false);
        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();
        // The hook runs before any file check. It therefore sees requests that the validation
        // below may still reject.
        if (restApiInterceptor != null) {
            restApiInterceptor.uploadDocumentTemplateResource(workspace, packageModel, model);
        }

        // The name is lowercased before the checks, so an upload named Report.DOCX is checked as
        // report.docx. The stored name comes from getOriginalFilename in uploadResource and keeps
        // its original case. The helper's result must be non-null, because toLowerCase is called
        // on it directly.
        String filename = ContentTypeUtil.getFilehame(file).toLowerCase();

        // Both checks run before uploadResource. If either one throws, nothing has been written to
        // the service.
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, allowedFileUploadSuffixes);
        // Unlike the suffix check, this check also gets the file itself and the resolver. It can
        // therefore look at more than the name.
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, file, allowedFileUploadMediaTypes, contentMediaTypeResolver);

        // The multipart content is streamed into a new resource attached to the resolved template
        // model.
        ModelResource resource = uploadResource(model, file);
        return asResponse(resource);
    }

    /**
     * Creates a resource on a template model addressed directly in the workspace. The sequence is
     * the same as the package form, without a package lookup.
     */
    @ApiImplicitParams({
        @ApiImplicitParam(name = "fileContent", value = "The file that contains the contents for the resource", required = true, paramType = "form", type = "file")
    })
    @ApiOperation(value = "Upload Template resource for model in workspace", nickname = "uploadTemplateResourceInWorkspace", tags = { "Templates" }, produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, code = 201)
    @ApiResponses(value = {
                    @ApiResponse(code = 201, message = "Indicates the resource was created."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model in the workspace.") })
    @PostMapping(value = "/workspaces/{workspaceKey}/models/template/{modelKey}/templates", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public ModelResourceResponse uploadTemplateResourceForModelInWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
                    @RequestParam("fileContent") MultipartFile file) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // This overload takes the already-loaded Workspace instead of its key, so the workspace is
        // not looked up twice.
        Model model = getModelInWorkspace(workspace, ModelType.template, modelKey, false, false);
        if (restApiInterceptor != null) {
            // The two-argument overload is used because there is no package model to report.
            restApiInterceptor.uploadDocumentTemplateResource(workspace, model);
        }

        // The name is lowercased the same way as in the package upload. The original name is still
        // what gets stored.
        String filename = ContentTypeUtil.getFilehame(file).toLowerCase();

        // The checks come before any write, so a rejected file leaves the model unchanged.
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, allowedFileUploadSuffixes);
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, file, allowedFileUploadMediaTypes, contentMediaTypeResolver);

        // The result is built from what the service returns, not from the request. Its id is
        // therefore the one the service assigned.
        ModelResource resource = uploadResource(model, file);
        return asResponse(resource);
    }

    /**
     * Replaces the content of an existing resource, given by resourceId, on a template model
     * inside a package. It answers 200 instead of 201.
     */
    @ApiImplicitParams({
        @ApiImplicitParam(name = "fileContent", value = "The file that contains the contents for the resource", required = true, paramType = "form", type = "file")
    })
    @ApiOperation(value = "Update Template resource for model in package", nickname = "updateTemplateResourceInPackage", tags = { "Packages", "Templates" }, produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @ApiResponses(value = {
                    @ApiResponse(code = 200, message = "Indicates the resource was updated."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.") })
    @PutMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/template/{modelKey}/templates/{resourceId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResourceResponse updateTemplateResourceForModelInPackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                    @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
                    @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
                    @ApiParam(name = "resourceId", value = "The id of the resource that should be updated") @PathVariable String resourceId,
                    @RequestParam("fileContent") MultipartFile file) {


        // Unlike the package upload, this passes the loaded Workspace instead of the key.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey, ModelType.template, modelKey, false, false);
        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();
        if (restApiInterceptor != null) {
            // The update hook is used here, not the upload hook, so an interceptor can tell
            // replacements apart from new files.
            restApiInterceptor.updateDocumentTemplateResource(workspace, packageModel, model);
        }

        // New content passes the same name and type checks as an upload.
        String filename = ContentTypeUtil.getFilehame(file).toLowerCase();

        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, allowedFileUploadSuffixes);
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, file, allowedFileUploadMediaTypes, contentMediaTypeResolver);

        // The path's resourceId goes to the update builder unchanged. Whether an unknown id fails
        // depends on the service's update.
        ModelResource resource = updateResource(model, resourceId, file);
        return asResponse(resource);
    }

    /**
     * Workspace-level counterpart of the package update. It follows the same check-then-replace
     * order.
     */
    @ApiImplicitParams({
        @ApiImplicitParam(name = "fileContent", value = "The file that contains the contents for the resource", required = true, paramType = "form", type = "file")
    })
    @ApiOperation(value = "Update Template resource for model in workspace", nickname = "updateTemplateResourceInWorkspace", tags = { "Templates" }, produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @ApiResponses(value = {
                    @ApiResponse(code = 200, message = "Indicates the resource was updated."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model in the workspace.") })
    @PutMapping(value = "/workspaces/{workspaceKey}/models/template/{modelKey}/templates/{resourceId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResourceResponse updateTemplateResourceForModelInWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
                    @ApiParam(name = "resourceId", value = "The id of the resource that should be updated") @PathVariable String resourceId,
                    @RequestParam("fileContent") MultipartFile file) {

        // The workspace is loaded once and reused for both the model lookup and the interceptor
        // call.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model model = getModelInWorkspace(workspace, ModelType.template, modelKey, false, false);
        if (restApiInterceptor != null) {
            // Called before validation, as in the other write handlers.
            restApiInterceptor.updateDocumentTemplateResource(workspace, model);
        }

        // The lowercased name is used only for the checks below.
        String filename = ContentTypeUtil.getFilehame(file).toLowerCase();

        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, allowedFileUploadSuffixes);
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, file, allowedFileUploadMediaTypes, contentMediaTypeResolver);

        // The stored name and content type are overwritten with the new file's original name and
        // declared type.
        ModelResource resource = updateResource(model, resourceId, file);
        return asResponse(resource);
    }

    /**
     * Returns only the metadata of one resource, without its bytes. Read handlers make no
     * interceptor call; access rests on the model lookup alone.
     */
    @ApiOperation(value = "Get Template resource for model in package", nickname = "getTemplateResourceInPackage", tags = { "Packages", "Templates" }, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the template model in the package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/template/{modelKey}/templates/{resourceId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResourceResponse getTemplateResourceForModelInPackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                    @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
                    @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
                    @ApiParam(name = "resourceId", value = "The id of the resource") @PathVariable String resourceId) {

        // This lookup takes string keys and returns the template model directly, because no
        // package model is needed afterwards.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, ModelType.template, modelKey, false, false);
        // Fails with a not-found error when the service has no resource for this model id and
        // resource id pair.
        ModelResource resource = getResource(model, resourceId);
        return asResponse(resource);
    }

    /**
     * Metadata read for a template model addressed directly in the workspace.
     */
    @ApiOperation(value = "Get Template resource for model in workspace", nickname = "getTemplateResourceInWorkspace", tags = { "Templates" }, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model in the workspace.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/models/template/{modelKey}/templates/{resourceId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ModelResourceResponse getTemplateResourceForModelInWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
                    @ApiParam(name = "resourceId", value = "The id of the resource that should be updated") @PathVariable String resourceId) {

        // The key-based overload is used because no Workspace object is needed for an interceptor.
        Model model = getModelInWorkspace(workspaceKey, ModelType.template, modelKey, false, false);
        ModelResource resource = getResource(model, resourceId);
        return asResponse(resource);
    }

    /**
     * Streams the stored bytes as a file download, not JSON. That is why no produces type is
     * declared.
     */
    @ApiOperation(value = "Get Template resource content for model in package", nickname = "getTemplateResourceContentInPackage", tags = { "Packages", "Templates" })
    @ApiResponses(value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the template model in the package.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/template/{modelKey}/templates/{resourceId}/content")
    public ResponseEntity<Resource> getTemplateResourceContentForModelInPackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                    @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
                    @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
                    @ApiParam(name = "resourceId", value = "The id of the resource") @PathVariable String resourceId) {

        // The model is resolved through the package before the content is read.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, ModelType.template, modelKey, false, false);
        ModelResource resource = getResource(model, resourceId);
        // The content type, length and attachment header all come from the stored resource, as
        // built in asResponseContent.
        return asResponseContent(resource);
    }

    /**
     * Download of the stored bytes for a template model addressed directly in the workspace.
     */
    @ApiOperation(value = "Get Template resource content for model in workspace", nickname = "getTemplateResourceContentInWorkspace", tags = { "Templates" })
    @ApiResponses(value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/models/template/{modelKey}/templates/{resourceId}/content")
    public ResponseEntity<Resource> getTemplateResourceContentForModelInWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
                    @ApiParam(name = "resourceId", value = "The id of the resource that should be updated") @PathVariable String resourceId) {

        // A missing model fails here, before any resource lookup.
        Model model = getModelInWorkspace(workspaceKey, ModelType.template, modelKey, false, false);
        ModelResource resource = getResource(model, resourceId);
        return asResponseContent(resource);
    }

    /**
     * Deletes one resource from a template model inside a package. It answers 204 with no body.
     */
    @ApiOperation(value = "Delete Template resource for model in package", nickname = "deleteTemplateResourceInPackage", tags = { "Packages", "Templates" }, produces = MediaType.APPLICATION_JSON_VALUE, code = 204)
    @ApiResponses(value = {
                    @ApiResponse(code = 204, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the template model in the package.") })
    @DeleteMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/template/{modelKey}/templates/{resourceId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteTemplateResourceForModelInPackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
                    @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
                    @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
                    @ApiParam(name = "resourceId", value = "The id of the resource") @PathVariable String resourceId) {

        // The workspace is needed both for the lookup and for the delete hook.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey, ModelType.template, modelKey, false, false);
        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();
        // The resource is fetched before the hook and the delete. An unknown id therefore fails
        // with not-found before the interceptor runs and before anything is removed.
        ModelResource resource = getResource(model, resourceId);

        // The hook gets the models but not the resource being deleted.
        if (restApiInterceptor != null) {
            restApiInterceptor.deleteTemplateResource(workspace, packageModel, model);
        }

        // Deletes using the id of the fetched resource, not the raw path value. That id has
        // already been confirmed to exist for this model.
        templateModelService.deleteTemplateModelResource(model.getId(), resource.getId());
    }

    /**
     * Workspace-level counterpart of the package delete. It answers 204.
     */
    @ApiOperation(value = "Delete Template resource for model in workspace", nickname = "deleteTemplateResourceInWorkspace", tags = { "Templates" }, produces = MediaType.APPLICATION_JSON_VALUE, code = 204)
    @ApiResponses(value = {
                    @ApiResponse(code = 204, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model in the workspace.") })
    @DeleteMapping(value = "/workspaces/{workspaceKey}/models/template/{modelKey}/templates/{resourceId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteTemplateResourceForModelInWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                    @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
                    @ApiParam(name = "resourceId", value = "The id of the resource that should be updated") @PathVariable String resourceId) {

        // The workspace is loaded first so the same instance serves the lookup and the hook.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model model = getModelInWorkspace(workspace, ModelType.template, modelKey, false, false);
        // Existence is checked first, so deleting a missing resource fails with not-found.
        ModelResource resource = getResource(model, resourceId);

        // The hook runs only after both the model and the resource have been found.
        if (restApiInterceptor != null) {
            restApiInterceptor.deleteTemplateResource(workspace, model);
        }

        // The same service call as the package form, keyed by model id and resource id.
        templateModelService.deleteTemplateModelResource(model.getId(), resource.getId());
    }

    /**
     * Builds a new resource from the multipart file. It uses the model id, the client's original
     * file name and the client-declared content type, and streams the body into the builder.
     */
    protected ModelResource uploadResource(Model model, MultipartFile file) {
        // Try-with-resources closes the stream even when create throws.
        try (InputStream contentStream = file.getInputStream()) {
            return templateModelService.createTemplateResourceCreateBuilder()
                            .modelId(model.getId())
                            .name(file.getOriginalFilename())
                            .contentType(file.getContentType())
                            .create(contentStream);

        } catch (IOException e) {
            // A read failure on the upload is rethrown as a FlowableException with the IOException
            // as its cause.
            throw new FlowableException("Could not read uploaded file", e);
        }
    }

    /**
     * Same as uploadResource, but the builder also gets the target resource id and finishes with
     * update instead of create.
     */
    protected ModelResource updateResource(Model model, String resourceId, MultipartFile file) {
        // The stream is closed when the update returns or throws.
        try (InputStream contentStream = file.getInputStream()) {
            return templateModelService.createTemplateResourceUpdateBuilder()
                            .modelId(model.getId())
                            .resourceId(resourceId)
                            .name(file.getOriginalFilename())
                            .contentType(file.getContentType())
                            .update(contentStream);

        } catch (IOException e) {
            // Read failures surface the same way as in uploadResource.
            throw new FlowableException("Could not read uploaded file", e);
        }
    }

    /**
     * Looks up a resource by model id and resource id together, and turns a null result into an
     * exception. Callers can therefore rely on a non-null return.
     */
    protected ModelResource getResource(Model model, String resourceId) {
        ModelResource modelResource = templateModelService.getTemplateModelResource(model.getId(), resourceId);
        if (modelResource == null) {
            // Callers never receive null. The not-found exception replaces it for every read,
            // download and delete.
            throw new FlowableObjectNotFoundException("Model resource does not exist", ModelResource.class);
        }
        return modelResource;
    }

    /**
     * Copies only the id, name and creation time into the response. The content bytes are left out
     * of JSON replies.
     */
    protected ModelResourceResponse asResponse(ModelResource resource) {
        ModelResourceResponse response = new ModelResourceResponse();
        response.setId(resource.getId());
        response.setName(resource.getName());
        // The creation time must be non-null, because toInstant is called on it directly.
        response.setCreationTime(resource.getCreationTime().toInstant());
        return response;
    }

    /**
     * Builds a 200 download response from the stored resource. It sets Content-Length,
     * Content-Type and an attachment Content-Disposition, and wraps the bytes in a
     * ByteArrayResource.
     */
    protected ResponseEntity<Resource> asResponseContent(ModelResource resource) {
        // The whole content is read into memory. Content-Length is its array length, so a
        // 2048-byte file sends 2048.
        byte[] resourceBytes = resource.getResourceBytes();
        return ResponseEntity.ok()
                        .contentLength(resourceBytes.length)
                        .contentType(parseMediaType(resource.getResourceType()))
                        .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition(resource))
                        .body(new ByteArrayResource(resourceBytes));
    }

    /**
     * Marks the response as an attachment and encodes the stored name with UTF-8. A name such as
     * "Plan ü.docx" is percent-encoded as Plan%20%C3%BC.docx in the filename* parameter.
     */
    protected String contentDisposition(ModelResource resource) {
        return ContentDisposition.attachment()
                        .filename(resource.getName(), StandardCharsets.UTF_8)
                        .build()
                        .toString();
    }

    /**
     * Turns the stored type string into a MediaType. It never throws for bad input: it falls back
     * to application/octet-stream.
     */
    protected MediaType parseMediaType(String resourceType) {
        // Both null and "" take this branch, because StringUtils.isEmpty treats them alike.
        if (StringUtils.isEmpty(resourceType)) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }

        // "application/pdf" parses as is. A malformed value such as "pdf" raises
        // InvalidMediaTypeException and is caught below.
        try {
            return MediaType.parseMediaType(resourceType);
        } catch (InvalidMediaTypeException ignored) {
            // A type that cannot be parsed still yields a downloadable response with a generic
            // binary type, instead of failing the request.
            return MediaType.APPLICATION_OCTET_STREAM;
        }
    }

}
