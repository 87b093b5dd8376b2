/*
 * Serves the REST endpoints for documents attached to a package model in a workspace: paged
 * listing, uploading a new file, replacing one, reading its metadata or raw bytes, and deleting
 * it. Each endpoint first resolves the package through the inherited workspace lookups. It then
 * works on PackageDocumentService, keyed by the package model id. Uploads and updates pass the
 * optional interceptor and then the configured suffix and media type checks before any content is
 * stored. asResponse turns metadata into ModelResourceResponse, while asResponseContent returns
 * content with a derived media type and an attachment header.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentResourceQuery;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentService;
import com.jalvibex.design.engine.impl.runtime.ModelResourceQueryProperty;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring registers this as a REST controller; the workspace and package lookups come from
 * BaseModelResource, whose constructor receives the three services passed to super.
 */
@RestController
public class PackageDocumentResource extends BaseModelResource {

    /**
     * Lists the sort names a client may request for document queries, mapped to the query
     * properties that PaginateListUtil applies; it is filled once in the static block and only
     * read afterwards.
     */
    protected static final Map<String, QueryProperty> allowedModelResourceSortProperties = new HashMap<>();

    static {
        // Exposes id, name and creationTime as sort keys; id is also the default sort used by
        // queryPackageDocuments.
        allowedModelResourceSortProperties.put("id", ModelResourceQueryProperty.RESOURCE_ID);
        allowedModelResourceSortProperties.put("name", ModelResourceQueryProperty.RESOURCE_NAME);
        allowedModelResourceSortProperties.put("creationTime", ModelResourceQueryProperty.CREATION_TIME);
    }

    /**
     * Stays null when the suffix property is empty or absent, and that null is what the validators
     * receive; otherwise it is a fixed-size list backed by the configured array.
     */
    protected List<String> allowedFileUploadSuffixes;
    /**
     * Follows the same null rule as the suffix list, for the media types checked against uploaded
     * files.
     */
    protected List<String> allowedFileUploadMediaTypes;

    protected final PackageDocumentService packageDocumentService;
    /**
     * Handed to the content type validation together with the file and its lowercased name.
     */
    protected final ContentMediaTypeResolver contentMediaTypeResolver;
    /**
     * Optional hook that is null when no DesignRestApiInterceptor bean exists, so every call site
     * checks for null first.
     */
    protected final DesignRestApiInterceptor restApiInterceptor;

    public PackageDocumentResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
            ModelService modelService,
            PackageDocumentService packageDocumentService, ContentMediaTypeResolver contentMediaTypeResolver,
            ObjectProvider<DesignRestApiInterceptor> restApiInterceptor,
            @Value("${flowable.design.document.allowed-file-upload-suffixes:}") String[] allowedFileUploadSuffixValues,
            @Value("${flowable.design.document.allowed-file-upload-media-types:}") String[] allowedFileUploadMediaTypeValues) {

        super(workspaceResourceService, workspacePermissionService, modelService);
        this.packageDocumentService = packageDocumentService;
        this.contentMediaTypeResolver = contentMediaTypeResolver;
        // getIfAvailable returns null instead of failing when no interceptor bean is defined, so
        // the controller still starts without one.
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();

        // The property defaults to empty text, so a list is built only from a non-empty array; for
        // example, a value of pdf,docx gives the list [pdf, docx].
        if (allowedFileUploadSuffixValues != null && allowedFileUploadSuffixValues.length > 0) {
            this.allowedFileUploadSuffixes = Arrays.asList(allowedFileUploadSuffixValues);
        }
        if (allowedFileUploadMediaTypeValues != null && allowedFileUploadMediaTypeValues.length > 0) {
            this.allowedFileUploadMediaTypes = Arrays.asList(allowedFileUploadMediaTypeValues);
        }
    }

    @ApiOperation(
            nickname = "queryPackageDocuments",
            value = "Query package documents",
            produces = MediaType.APPLICATION_JSON_VALUE,
            tags = { "Packages" }
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
            }
    )
    @GetMapping(value = { "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/documents" }, produces = "application/json")
    public DataResponse<ModelResourceResponse> queryPackageDocuments(

            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ModelAttribute PackageDocumentQueryRequest request) {

        // Resolves the package first, so an unknown workspace or package fails before any query is
        // built; the query is then scoped to that package's model id.
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);

        final PackageDocumentResourceQuery query = packageDocumentService.createDocumentResourceQuery(packageModel.getId());
        // Search text is applied only when it is non-null and non-empty, so an empty searchText
        // parameter lists every document of the package.
        if (StringUtils.isNotEmpty(request.getSearchText())) {
            query.searchText(request.getSearchText());
        }

        // Paging and sorting are read from the request; without a sort parameter results are
        // ordered by id, and each ModelResource is mapped through asResponse.
        return PaginateListUtil.paginateList(request, query, "id", allowedModelResourceSortProperties, this::asResponse);
    }

    @ApiImplicitParams(
            @ApiImplicitParam(
                    name = "fileContent",
                    value = "The file that contains the contents for the resource",
                    required = true,
                    paramType = "form",
                    type = "file"
            )
    )
    @ApiOperation(
            nickname = "uploadPackageDocumentResource",
            value = "Upload package document resource",
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            tags = { "Packages" },
            code = 201
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 201, message = "Indicates the resource was created."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
            }
    )
    @PostMapping(value = { "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/documents" }, produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public ModelResourceResponse uploadPackageDocumentResource(

            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @RequestParam("fileContent") MultipartFile file) {

        // The workspace is loaded separately because the interceptor needs it, while the package
        // lookup below resolves again from the key.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);

        // The interceptor runs before file validation and storage, so it sees every upload attempt
        // for this package, including ones rejected afterwards.
        if (restApiInterceptor != null) {
            restApiInterceptor.uploadPackageDocumentResource(workspace, packageModel);
        }

        // The name is lowercased only for checking, so suffix rules match regardless of case, e.g.
        // REPORT.PDF is checked as report.pdf; the stored name still comes from the original
        // filename in uploadResource.
        String filename = ContentTypeUtil.getFilehame(file).toLowerCase();
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, allowedFileUploadSuffixes);
        // Runs after the suffix check, so a file with a disallowed suffix is rejected before its
        // content type is examined.
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, file, allowedFileUploadMediaTypes, contentMediaTypeResolver);
        // Reached only when both checks passed; the stored resource is returned in the same
        // metadata shape as a GET.
        ModelResource resource = uploadResource(packageModel, file);
        return asResponse(resource);
    }

    @ApiImplicitParams(
            @ApiImplicitParam(
                    name = "fileContent",
                    value = "The file that contains the contents for the resource",
                    required = true,
                    paramType = "form",
                    type = "file"
            )
    )
    @ApiOperation(
            nickname = "updatePackageDocumentResource",
            value = "Update package document resource",
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            tags = { "Packages" }
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the resource was updated."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
            }
    )
    @PutMapping(value = { "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/documents/{resourceId}" }, produces = "application/json")
    public ModelResourceResponse updatePackageDocumentResource(

            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "resourceId", value = "The id of the resource that should be updated") @PathVariable String resourceId,
            @RequestParam("fileContent") MultipartFile file) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // Unlike the upload endpoint, this reuses the already loaded workspace object for the
        // package lookup.
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);

        // As with upload, the hook is called before validation and before the resource id is
        // checked for existence.
        if (restApiInterceptor != null) {
            restApiInterceptor.updatePackageDocumentResource(workspace, packageModel);
        }

        String filename = ContentTypeUtil.getFilehame(file).toLowerCase();
        ContentTypeUtil.validateAllowedFileUploadSuffixes(filename, allowedFileUploadSuffixes);
        ContentTypeUtil.validateAllowedFileUploadContentType(filename, file, allowedFileUploadMediaTypes, contentMediaTypeResolver);
        // updateResource can still reject a missing resource id or a changed content type after
        // the file passed the checks above.
        ModelResource resource = updateResource(packageModel, resourceId, file);
        return asResponse(resource);
    }

    @ApiOperation(
            nickname = "getPackageDocumentResource",
            value = "Get package document resource",
            produces = MediaType.APPLICATION_JSON_VALUE,
            tags = { "Packages" }
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
            }
    )
    @GetMapping(value = { "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/documents/{resourceId}" }, produces = "application/json")
    public ModelResourceResponse getPackageDocumentResource(

            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "resourceId", value = "The id of the resource") @PathVariable String resourceId) {

        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        // getResource turns an id missing from this package into a not-found error, so the
        // response is never built from null.
        ModelResource resource = getResource(packageModel, resourceId);
        return asResponse(resource);
    }

    @ApiOperation(
            nickname = "getDocumentResourceContent",
            value = "Get package document resource content",
            tags = {
                    "Apps", "Documents"
            }
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
            }
    )
    @GetMapping(value = { "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/documents/{resourceId}/content" })
    public ResponseEntity<Resource> getPackageDocumentResourceContent(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "resourceId", value = "The id of the resource") @PathVariable String resourceId) {

        Model model = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        // Uses the same lookup as the metadata endpoint but answers with the stored bytes instead
        // of JSON.
        ModelResource resource = getResource(model, resourceId);
        return asResponseContent(resource);
    }

    @ApiOperation(
            nickname = "deleteDocumentResource",
            value = "Delete package document resource",
            produces = MediaType.APPLICATION_JSON_VALUE,
            tags = { "Packages" },
            code = 204
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 204, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
            }
    )
    @DeleteMapping(value = { "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/documents/{resourceId}" }, produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deletePackageDocumentResource(

            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "resourceId", value = "The id of the resource") @PathVariable String resourceId) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);

        // The resource is loaded before the interceptor and delete call, so an unknown id fails
        // with not-found and the interceptor receives the actual resource being removed.
        ModelResource resource = getResource(packageModel, resourceId);

        if (restApiInterceptor != null) {
            restApiInterceptor.deletePackageDocumentResource(workspace, packageModel, resource);
        }

        // Deletes by the ids of the resolved package and resource rather than by the raw path
        // values.
        packageDocumentService.deleteDocumentResource(packageModel.getId(), resource.getId());
    }

    /**
     * Creates the resource from the upload; the name is the client's original filename, not the
     * lowercased copy used for validation, and the content type is the one declared in the
     * multipart part.
     */
    protected ModelResource uploadResource(Model packageModel, MultipartFile file) {
        // try-with-resources closes the upload stream once create has consumed it, also when
        // create throws.
        try (InputStream contentStream = file.getInputStream()) {
            return packageDocumentService.createDocumentResourceCreateBuilder()
                    .modelId(packageModel.getId())
                    .name(file.getOriginalFilename())
                    .contentType(file.getContentType())
                    .create(contentStream);

        } catch (IOException e) {
            // A read failure is rethrown as a FlowableException, with the IOException kept as its
            // cause.
            throw new FlowableException("Could not read uploaded file", e);
        }
    }

    protected ModelResource updateResource(Model model, String resourceId, MultipartFile file) {
        // Looks up the resource within this package only, so an id that belongs to another package
        // counts as missing here.
        ModelResource existingResource = packageDocumentService.getDocumentResource(model.getId(), resourceId);
        if (existingResource == null) {
            throw new FlowableObjectNotFoundException("No document resource found with id " + resourceId);
        }

        // The declared content type must match the stored one exactly: application/pdf against
        // application/pdf passes, while image/png against application/pdf, or the same type with
        // added parameters, is rejected; two null values count as equal.
        if (!Objects.equals(existingResource.getResourceType(), file.getContentType())) {
            throw new FlowableIllegalArgumentException(
                    "Updating a document must not change the content type of the document. Expected " + existingResource.getResourceType());
        }

        try (InputStream contentStream = file.getInputStream()) {
            // The name can change on update, since it is taken from the new file's original
            // filename.
            return packageDocumentService.createDocumentResourceUpdateBuilder()
                    .modelId(model.getId())
                    .resourceId(resourceId)
                    .name(file.getOriginalFilename())
                    .contentType(file.getContentType())
                    .update(contentStream);

        } catch (IOException e) {
            throw new FlowableException("Could not read uploaded file", e);
        }
    }

    protected ModelResource getResource(Model packageModel, String resourceId) {
        // Shared by the get, content and delete endpoints; a null from the service becomes a
        // FlowableObjectNotFoundException naming the ModelResource type.
        ModelResource modelResource = packageDocumentService.getDocumentResource(packageModel.getId(), resourceId);
        if (modelResource == null) {
            throw new FlowableObjectNotFoundException("Model resource does not exist", ModelResource.class);
        }

        return modelResource;
    }

    /**
     * Maps each element through the single-resource asResponse, keeping the list order.
     */
    public List<ModelResourceResponse> asResponse(List<ModelResource> modelResources) {
        return modelResources.stream()
                .map(this::asResponse)
                .collect(Collectors.toList());
    }

    /**
     * Copies the metadata fields and exposes the resource type as contentType. Creation time must
     * be set because it is converted without a null check, while a null update time maps to a null
     * updateTime.
     */
    protected ModelResourceResponse asResponse(ModelResource resource) {
        ModelResourceResponse response = new ModelResourceResponse();
        response.setId(resource.getId());
        response.setName(resource.getName());
        response.setContentType(resource.getResourceType());
        response.setCreationTime(resource.getCreationTime().toInstant());
        response.setCreatorId(resource.getCreatorId());
        response.setUpdaterId(resource.getUpdaterId());
        response.setUpdateTime(resource.getUpdateTime() != null ? resource.getUpdateTime().toInstant() : null);
        return response;
    }

    protected ResponseEntity<Resource> asResponseContent(ModelResource resource) {
        // The whole content is held in memory, and its array length becomes the Content-Length
        // header; for example, a 2048-byte document sends Content-Length 2048.
        byte[] resourceBytes = resource.getResourceBytes();
        return ResponseEntity.ok()
                .contentLength(resourceBytes.length)
                .contentType(parseMediaType(resource.getResourceType()))
                .header("Content-Disposition", contentDisposition(resource))
                .body(new ByteArrayResource(resourceBytes));
    }

    /**
     * Builds an attachment disposition so clients download the file rather than display it;
     * passing UTF-8 lets names with non-ASCII characters be encoded in the header.
     */
    protected String contentDisposition(ModelResource resource) {
        return ContentDisposition.attachment()
                .filename(resource.getName(), StandardCharsets.UTF_8)
                .build()
                .toString();
    }

    /**
     * Falls back to application/octet-stream for a null or empty type and for any value that
     * cannot be parsed; for example, text/plain is used as is, while a bare word like pdf, lacking
     * a slash, becomes octet-stream.
     */
    protected MediaType parseMediaType(String resourceType) {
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
