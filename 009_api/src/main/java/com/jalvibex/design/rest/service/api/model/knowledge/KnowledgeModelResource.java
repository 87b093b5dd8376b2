/*
 * Serves the REST endpoints for the files attached to a knowledge base model: upload, replace,
 * read metadata, download bytes and delete. Each endpoint exists twice, once addressing the model
 * through a package inside a workspace and once directly in the workspace. Both forms share the
 * same flow: the inherited lookups resolve the workspace and model and check permissions, the
 * optional interceptor is notified on writes, the upload filename and content type are validated,
 * and the helpers at the bottom call the knowledge model service and turn its result into a
 * response. Read endpoints ask for no write permission and skip the interceptor.
 */
package com.jalvibex.design.rest.service.api.model.knowledge;

import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.knowledge.KnowledgeModelService;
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
 * Stateless beyond what it gets at construction, so one instance can serve concurrent requests;
 * the lookups and permission checks come from BaseModelResource, and the knowledge-specific
 * storage calls all go through knowledgeModelService.
 */
@RestController
public class KnowledgeModelResource extends BaseModelResource {
    
    /**
     * Backs every storage operation here: the create and update builders, single-resource lookup
     * and deletion.
     */
    protected final KnowledgeModelService knowledgeModelService;
    /**
     * Passed through to the content-type validation so it can work out the media type of an
     * uploaded file; it is not used anywhere else in this class.
     */
    protected final ContentMediaTypeResolver contentMediaTypeResolver;
    /**
     * Optional hook called before uploads, updates and deletes; null when no such bean exists, so
     * every use is guarded by a null check.
     */
    protected final DesignRestApiInterceptor restApiInterceptor;
    
    /**
     * Suffix allow-list handed to the filename check on every upload and update; left null when
     * the property is empty, and what null means is decided by ContentTypeUtil.
     */
    protected List<String> allowedFileUploadSuffixes;
    /**
     * Media-type allow-list for the content check on uploads and updates; like the suffix list it
     * stays null unless the property supplies at least one value.
     */
    protected List<String> allowedFileUploadMediaTypes;

    /**
     * Both allow-list properties default to an empty value, so a deployment that never sets them
     * ends up with an empty or null array here and the matching field is not assigned.
     */
    public KnowledgeModelResource(WorkspaceResourceService workspaceResourceService,
                                  WorkspacePermissionService workspacePermissionService,
                                  ModelService modelService,
                                  KnowledgeModelService knowledgeModelService,
                                  ContentMediaTypeResolver contentMediaTypeResolver,
                                  ObjectProvider<DesignRestApiInterceptor> restApiInterceptor,
                                  @Value("${flowable.design.document.allowed-file-upload-suffixes:}") String[] allowedFileUploadSuffixValues,
                                  @Value("${flowable.design.document.allowed-file-upload-media-types:}")
                                      String[] allowedFileUploadMediaTypeValues) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.knowledgeModelService = knowledgeModelService;
        this.contentMediaTypeResolver = contentMediaTypeResolver;
        // getIfAvailable yields null instead of failing when no interceptor bean is registered,
        // which keeps the hook optional for the whole application context.
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
        
        // Only a non-empty array is wrapped; Arrays.asList gives a fixed-size view backed by the
        // injected array, so the list must not be added to or removed from.
        if (allowedFileUploadSuffixValues != null && allowedFileUploadSuffixValues.length > 0) {
            this.allowedFileUploadSuffixes = Arrays.asList(allowedFileUploadSuffixValues);
        }
        if (allowedFileUploadMediaTypeValues != null && allowedFileUploadMediaTypeValues.length > 0) {
            this.allowedFileUploadMediaTypes = Arrays.asList(allowedFileUploadMediaTypeValues);
        }
    }
    
    /**
     * Creates a new resource on a knowledge model that lives in a package, answering 201 with the
     * new resource's id, name and creation time; the steps run in a fixed order so a caller
     * without write rights, or a rejected file, never reaches storage.
     */
    @ApiImplicitParams({
        @ApiImplicitParam(name="fileContent", value="The file that contains the contents for the resource", required=true, type="file", paramType="form")
    })
    @ApiOperation(value = "Upload Knowledge resource for model in package", nickname="uploadKnowledgeResourceInPackage", tags = { "Packages", "Knowledge" }, code = 201, produces = "application/json", consumes = "multipart/form-data")
    @ApiResponses(value = {
        @ApiResponse(code = 201, message = "Indicates the resource was created."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @PostMapping(value="/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/knowledge/{modelKey}/knowledge", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public ModelResourceResponse uploadKnowledgeResourceForModelInPackage(
        @ApiParam(name="workspaceKey", value="The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name="packageType", value="The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name="packageKey", value="The key of the package") @PathVariable String packageKey,
        @ApiParam(name="modelKey", value="The key of the model") @PathVariable String modelKey,
        @RequestParam("fileContent") MultipartFile file) {
        
        // The workspace is fetched on its own because the interceptor needs it; the model lookup
        // below receives the key again.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // Write permission is demanded here, which is the check that separates this endpoint from
        // the read endpoints further down.
        Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspaceKey, packageType, packageKey,
            ModelType.knowledgeBase, modelKey, /* write permissions required */ true, /* editing permissions required */ false);
        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();

        // Called after the permission checks and before any validation or write, so an exception
        // thrown by the interceptor aborts the request with nothing stored.
        if (restApiInterceptor != null) {
            restApiInterceptor.uploadKnowledgeResource(workspace, packageModel, model);
        }
        
        // Lowercasing applies only to the validation copy, so a file sent as Report.PDF is checked
        // as report.pdf while the stored name, taken later from getOriginalFilename, keeps its
        // original case.
        String filename = ContentTypeUtil.getFilehame(file).toLowerCase();
        // Suffix is checked before content type, so a file with a disallowed extension is rejected
        // without its content being inspected.
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, allowedFileUploadSuffixes);
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, file, allowedFileUploadMediaTypes, contentMediaTypeResolver);
        
        // Only after both checks pass is the stream read and handed to the create builder.
        ModelResource resource = uploadResource(model, file);
        return asResponse(resource);
    }
    
    /**
     * Same upload flow as the package variant, but the model is addressed directly in the
     * workspace, so there is no package model to resolve or hand to the interceptor.
     */
    @ApiImplicitParams({
        @ApiImplicitParam(name="fileContent", value="The file that contains the contents for the resource", required=true, type="file", paramType="form")
    })
    @ApiOperation(value = "Upload Knowledge resource for model in workspace", nickname="uploadKnowledgeResourceInWorkspace", tags = { "Knowledge" }, code = 201, produces = "application/json", consumes = "multipart/form-data")
    @ApiResponses(value = {
        @ApiResponse(code = 201, message = "Indicates the resource was created."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model in the workspace.")
    })
    @PostMapping(value="/workspaces/{workspaceKey}/models/knowledge/{modelKey}/knowledge", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public ModelResourceResponse uploadKnowledgeResourceForModelInWorkspace(
        @ApiParam(name="workspaceKey", value="The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name="modelKey", value="The key of the model") @PathVariable String modelKey,
        @RequestParam("fileContent") MultipartFile file) {
        
        // Resolved once and reused both for the model lookup and for the interceptor call.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // Write permission is required, and editing permission is not, matching the package
        // variant.
        Model model = getModelInWorkspace(workspace, ModelType.knowledgeBase, modelKey, /* write permissions required */ true,
            /* editing permissions required */ false);

        // Uses the two-argument interceptor overload, the one without a package model.
        if (restApiInterceptor != null) {
            restApiInterceptor.uploadKnowledgeResource(workspace, model);
        }
        
        // Validation works on the lowercased filename exactly as in the package upload, and the
        // same two allow-lists apply.
        String filename = ContentTypeUtil.getFilehame(file).toLowerCase();
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, allowedFileUploadSuffixes);
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, file, allowedFileUploadMediaTypes, contentMediaTypeResolver);
        
        // Returns the metadata only; the uploaded bytes are served by the separate content
        // endpoint.
        ModelResource resource = uploadResource(model, file);
        return asResponse(resource);
    }
    
    /**
     * Replaces the content of an existing resource addressed by resourceId on a packaged knowledge
     * model; the flow matches the upload except that the update builder is used and the response
     * status is the default 200.
     */
    @ApiImplicitParams({
        @ApiImplicitParam(name="fileContent", value="The file that contains the contents for the resource", required=true, type="file", paramType="form")
    })
    @ApiOperation(value = "Update Knowledge resource for model in package", nickname="updateKnowledgeResourceInPackage", tags = { "Packages", "Knowledge" }, produces = "application/json", consumes = "multipart/form-data")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the resource was updated."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @PutMapping(value="/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/knowledge/{modelKey}/knowledge/{resourceId}", produces = "application/json")
    public ModelResourceResponse updateKnowledgeResourceForModelInPackage(
        @ApiParam(name="workspaceKey", value="The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name="packageType", value="The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name="packageKey", value="The key of the package") @PathVariable String packageKey,
        @ApiParam(name="modelKey", value="The key of the model") @PathVariable String modelKey,
        @ApiParam(name="resourceId", value="The id of the resource that should be updated") @PathVariable String resourceId,
        @RequestParam("fileContent") MultipartFile file) {
        
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // Unlike the package upload, this lookup receives the resolved Workspace object rather
        // than the key.
        Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey,
            ModelType.knowledgeBase, modelKey, /* write permissions required */ true, /* editing permissions required */ false
        );
        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();

        // Notified through the update hook, not the upload hook, so an interceptor can treat
        // replacements differently from new files.
        if (restApiInterceptor != null) {
            restApiInterceptor.updateKnowledgeResource(workspace, packageModel, model);
        }
        
        // The replacement file passes the same suffix and content checks as a new upload, so an
        // update cannot bring in a type the upload would reject.
        String filename = ContentTypeUtil.getFilehame(file).toLowerCase();
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, allowedFileUploadSuffixes);
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, file, allowedFileUploadMediaTypes, contentMediaTypeResolver);
        
        // The resource is not looked up here first; whether resourceId exists under this model is
        // left to the update builder.
        ModelResource resource = updateResource(model, resourceId, file);
        return asResponse(resource);
    }

    /**
     * Workspace-level counterpart of the update above: same permission level, same validation and
     * the two-argument update hook.
     */
    @ApiImplicitParams({
        @ApiImplicitParam(name="fileContent", value="The file that contains the contents for the resource", required=true, type="file", paramType="form")
    })
    @ApiOperation(value = "Update Knowledge resource for model in workspace", nickname="updateKnowledgeResourceInWorkspace", tags = { "Knowledge" }, produces = "application/json", consumes = "multipart/form-data")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the resource was updated."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model in the workspace.")
    })
    @PutMapping(value="/workspaces/{workspaceKey}/models/knowledge/{modelKey}/knowledge/{resourceId}", produces = "application/json")
    public ModelResourceResponse updateKnowledgeResourceForModelInWorkspace(
        @ApiParam(name="workspaceKey", value="The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name="modelKey", value="The key of the model") @PathVariable String modelKey,
        @ApiParam(name="resourceId", value="The id of the resource that should be updated") @PathVariable String resourceId,
        @RequestParam("fileContent") MultipartFile file) {
        // !! returns as application/json
        
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // Write permission is needed even though only an existing resource's content changes.
        Model model = getModelInWorkspace(workspace, ModelType.knowledgeBase, modelKey, /* write permissions required */ true,
            /* editing permissions required */ false);

        // Runs before validation, so the interceptor is called even for files that the checks
        // below then reject.
        if (restApiInterceptor != null) {
            restApiInterceptor.updateKnowledgeResource(workspace, model);
        }
        
        // Same lowercased-filename validation as every other write endpoint in this class.
        String filename = ContentTypeUtil.getFilehame(file).toLowerCase();
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, allowedFileUploadSuffixes);
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, file, allowedFileUploadMediaTypes, contentMediaTypeResolver);
        
        // resourceId from the path goes straight to the update builder without a prior existence
        // check.
        ModelResource resource = updateResource(model, resourceId, file);
        return asResponse(resource);
    }

    /**
     * Returns id, name and creation time of one resource on a packaged knowledge model; read
     * access is enough and no interceptor is involved.
     */
    @ApiOperation(value = "Get Knowledge resource for model in package", nickname="getKnowledgeResourceInPackage", tags = { "Packages", "Knowledge" }, produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the template model in the package.")
    })
    @GetMapping(value="/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/knowledge/{modelKey}/knowledge/{resourceId}", produces = "application/json")
    public ModelResourceResponse getKnowledgeResourceForModelInPackage(
        @ApiParam(name="workspaceKey", value="The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name="packageType", value="The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name="packageKey", value="The key of the package") @PathVariable String packageKey,
        @ApiParam(name="modelKey", value="The key of the model") @PathVariable String modelKey,
        @ApiParam(name="resourceId", value="The id of the resource") @PathVariable String resourceId) {
        
        // Both permission flags are false, so any user allowed to see the model can read its
        // resources.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey,
            ModelType.knowledgeBase, modelKey, /* write permissions required */ false, /* editing permissions required */ false);
        // Throws a not-found exception when the service has no resource with this id for the
        // model.
        ModelResource resource = getResource(model, resourceId);
        
        return asResponse(resource);
    }

    /**
     * Metadata read for a model addressed directly in the workspace; same lookup and response
     * shape as the package variant.
     */
    @ApiOperation(value = "Get Knowledge resource for model in workspace", nickname="getKnowledgeResourceInWorkspace", tags = { "Templates" }, produces = "application/json")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model in the workspace.")
    })
    @GetMapping(value="/workspaces/{workspaceKey}/models/knowledge/{modelKey}/knowledge/{resourceId}", produces = "application/json")
    public ModelResourceResponse getKnowledgeResourceForModelInWorkspace(
        @ApiParam(name="workspaceKey", value="The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name="modelKey", value="The key of the model") @PathVariable String modelKey,
        @ApiParam(name="resourceId", value="The id of the resource that should be updated") @PathVariable String resourceId) {
        
        // Looks the model up by workspace key, so the workspace is not resolved separately as the
        // write endpoints do.
        Model model = getModelInWorkspace(workspaceKey, ModelType.knowledgeBase, modelKey,
            /* write permissions required */ false, /* editing permissions required */ false);
        ModelResource resource = getResource(model, resourceId);
        
        return asResponse(resource);
    }

    /**
     * Downloads the stored bytes of a packaged knowledge model's resource as an attachment,
     * instead of the JSON metadata the plain get endpoints return.
     */
    @ApiOperation(value = "Get Knowledge resource content for model in package", nickname="getKnowledgeResourceContentInPackage", tags = { "Packages", "Knowledge" })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the template model in the package.")
    })
    @GetMapping("/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/knowledge/{modelKey}/knowledge/{resourceId}/content")
    public ResponseEntity<Resource> getKnowledgeResourceContentForModelInPackage(
        @ApiParam(name="workspaceKey", value="The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name="packageType", value="The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name="packageKey", value="The key of the package") @PathVariable String packageKey,
        @ApiParam(name="modelKey", value="The key of the model") @PathVariable String modelKey,
        @ApiParam(name="resourceId", value="The id of the resource") @PathVariable String resourceId) {
        
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey,
            ModelType.knowledgeBase, modelKey, /* write permissions required */ false, /* editing permissions required */ false);
        ModelResource resource = getResource(model, resourceId);
        
        // The response carries the bytes, their length, a media type derived from the stored
        // resource type and an attachment header with the stored name.
        return asResponseContent(resource);
    }

    /**
     * Workspace-level download; differs from the package variant only in how the model is found.
     */
    @ApiOperation(value = "Get Knowledge resource content for model in workspace", nickname="getKnowledgeResourceContentInWorkspace", tags = { "Knowledge" })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.")
    })
    @GetMapping("/workspaces/{workspaceKey}/models/knowledge/{modelKey}/knowledge/{resourceId}/content")
    public ResponseEntity<Resource> getKnowledgeResourceContentForModelInWorkspace(
        @ApiParam(name="workspaceKey", value="The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name="modelKey", value="The key of the model") @PathVariable String modelKey,
        @ApiParam(name="resourceId", value="The id of the resource that should be updated") @PathVariable String resourceId) {
        
        Model model = getModelInWorkspace(workspaceKey, ModelType.knowledgeBase, modelKey,
            /* write permissions required */ false, /* editing permissions required */ false);
        ModelResource resource = getResource(model, resourceId);
        
        return asResponseContent(resource);
    }
    
    /**
     * Deletes one resource from a packaged knowledge model and answers 204 with no body.
     */
    @ApiOperation(value = "Delete Knowledge resource for model in package", nickname="deleteKnowledgeResourceInPackage", tags = { "Packages", "Knowledge" }, code = 204, produces = "application/json")
    @ApiResponses(value = { 
        @ApiResponse(code = 204, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the template model in the package.")
    })
    @DeleteMapping(value="/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/knowledge/{modelKey}/knowledge/{resourceId}", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteKnowledgeResourceForModelInPackage(
        @ApiParam(name="workspaceKey", value="The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name="packageType", value="The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name="packageKey", value="The key of the package") @PathVariable String packageKey,
        @ApiParam(name="modelKey", value="The key of the model") @PathVariable String modelKey,
        @ApiParam(name="resourceId", value="The id of the resource") @PathVariable String resourceId) {
        
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspace, packageType, packageKey,
            ModelType.knowledgeBase, modelKey, /* write permissions required */ true, /* editing permissions required */ false
        );
        Model model = modelAndPackage.getLeft();
        Model packageModel = modelAndPackage.getRight();

        // Looked up before the interceptor runs, so a missing resource fails with not found and
        // the interceptor is never told about a delete that cannot happen.
        ModelResource resource = getResource(model, resourceId);

        // Called after the existence check but before deletion; an exception here leaves the
        // resource in place.
        if (restApiInterceptor != null) {
            restApiInterceptor.deleteKnowledgeResource(workspace, packageModel, model);
        }
        
        // Passes the id of the fetched resource rather than the raw path value, so deletion
        // targets the resource confirmed to exist for this model.
        knowledgeModelService.deleteKnowledgeModelResource(model.getId(), resource.getId());
    }
    
    /**
     * Workspace-level delete with the same order: permission check, existence check, interceptor,
     * then deletion.
     */
    @ApiOperation(value = "Delete Knowledge resource for model in workspace", nickname="deleteKnowledgeResourceInWorkspace", tags = { "Knowledge" }, code = 204, produces = "application/json")
    @ApiResponses(value = { 
        @ApiResponse(code = 204, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model in the workspace.")
    })
    @DeleteMapping(value="/workspaces/{workspaceKey}/models/knowledge/{modelKey}/knowledge/{resourceId}", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteKnowledgeResourceForModelInWorkspace(
        @ApiParam(name="workspaceKey", value="The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name="modelKey", value="The key of the model") @PathVariable String modelKey,
        @ApiParam(name="resourceId", value="The id of the resource that should be updated") @PathVariable String resourceId) {
        
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model model = getModelInWorkspace(workspace, ModelType.knowledgeBase, modelKey,
            /* write permissions required */ true, /* editing permissions required */ false);
        // Any missing resource stops the request here with not found, before the interceptor or
        // the service delete.
        ModelResource resource = getResource(model, resourceId);

        if (restApiInterceptor != null) {
            restApiInterceptor.deleteKnowledgeResource(workspace, model);
        }
        
        // Deletion is by model id plus resource id, the same pair used for the lookup.
        knowledgeModelService.deleteKnowledgeModelResource(model.getId(), resource.getId());
    }

    /**
     * Shared by both upload endpoints: builds a new resource from the model id, the file's
     * original name and its client-declared content type, then hands the stream to create.
     */
    protected ModelResource uploadResource(Model model, MultipartFile file) {
        // Try-with-resources closes the upload stream once create returns or throws, so the
        // builder must read all it needs before returning.
        try (InputStream contentStream = file.getInputStream()) {
            return knowledgeModelService.createKnowledgeResourceCreateBuilder()
                .modelId(model.getId())
                .name(file.getOriginalFilename())
                .contentType(file.getContentType())
                .create(contentStream);
        } catch (IOException e) {
            // A read failure on the multipart stream is rethrown unchecked as a FlowableException,
            // keeping IOException out of the endpoint signatures.
            throw new FlowableException("Could not read uploaded file", e);
        }
    }
    
    /**
     * Shared by both update endpoints; like uploadResource it stores the original filename and
     * declared content type, and additionally targets the resource given by resourceId.
     */
    protected ModelResource updateResource(Model model, String resourceId, MultipartFile file) {
        try (InputStream contentStream = file.getInputStream()) {
            return knowledgeModelService.createKnowledgeResourceUpdateBuilder()
                .modelId(model.getId())
                .resourceId(resourceId)
                .name(file.getOriginalFilename())
                .contentType(file.getContentType()).update(contentStream);

        } catch (IOException e) {
            throw new FlowableException("Could not read uploaded file", e);
        }
    }
    
    /**
     * Central lookup for the get, download and delete endpoints, turning the service's null result
     * into a not-found exception so callers never receive null.
     */
    protected ModelResource getResource(Model model, String resourceId) {
        ModelResource modelResource = knowledgeModelService.getKnowledgeModelResource(model.getId(), resourceId);
        // Null is the only case handled; any other failure from the service propagates unchanged.
        if (modelResource == null) {
            throw new FlowableObjectNotFoundException("Model resource does not exist", ModelResource.class);
        }
        
        return modelResource;
    }
    
    /**
     * Copies only id, name and creation time into the JSON response; the bytes and resource type
     * stay out of it.
     */
    protected ModelResourceResponse asResponse(ModelResource resource) {
        ModelResourceResponse response = new ModelResourceResponse();
        
        response.setId(resource.getId());
        response.setName(resource.getName());
        // Creation time is converted to an Instant, so the caller must get back a stored resource
        // that carries one.
        response.setCreationTime(resource.getCreationTime().toInstant());
        
        return response;
    }
    
    /**
     * Builds the download response for both content endpoints from the resource's byte array,
     * which is held fully in memory.
     */
    protected ResponseEntity<Resource> asResponseContent(ModelResource resource) {
        byte[] resourceBytes = resource.getResourceBytes();

        // Content length comes from the array, for example 2048 bytes gives a Content-Length of
        // 2048, and the body wraps the same array.
        return ResponseEntity.ok()
            .contentLength(resourceBytes.length)
            .contentType(parseMediaType(resource.getResourceType()))
            .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition(resource))
            .body(new ByteArrayResource(resourceBytes));
    }
    
    /**
     * Produces an attachment disposition using the stored name; supplying UTF-8 lets Spring encode
     * names with non-ASCII characters in the header instead of sending them raw.
     */
    protected String contentDisposition(ModelResource resource) {
        return ContentDisposition.attachment().filename(resource.getName(), StandardCharsets.UTF_8).build().toString();
    }

    /**
     * Never fails: a stored type of text/plain is returned as parsed, while a missing, empty or
     * malformed type falls back to application/octet-stream.
     */
    protected MediaType parseMediaType(String resourceType) {
        // StringUtils.isEmpty covers both null and an empty string, so resources stored without a
        // content type still download as generic binary.
        if (StringUtils.isEmpty(resourceType)) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
        try {
            return MediaType.parseMediaType(resourceType);
        } catch (InvalidMediaTypeException ignored) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
    }
}
