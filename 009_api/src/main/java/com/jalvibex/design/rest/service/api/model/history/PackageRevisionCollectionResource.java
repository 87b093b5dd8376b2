/*
 * Exposes REST endpoints that list and create revisions of a package inside a workspace. Both
 * endpoints first resolve the package through the inherited workspace lookup and then work through
 * ModelHistoryService. Listing builds a revision query filtered by package id and optional search
 * text, then pages it. Creation runs a license check, passes the request to an optional
 * interceptor, and builds a new revision. Both endpoints turn revisions into responses with
 * PackageRevisionMapper.
 */
package com.jalvibex.design.rest.service.api.model.history;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.history.ModelHistoryService;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.history.PackageRevisionQuery;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.history.PackageRevisionQueryProperty;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PackageRevisionCollectionResource extends BaseModelResource {

    /**
     * Maps the sort names clients may send to revision query properties. Created and key are the
     * only two entries, and created is also the default sort used in getPackageRevisions.
     */
    private static final Map<String, QueryProperty> allowedPackageRevisionsSortProperties = new HashMap<>();

    static {
        allowedPackageRevisionsSortProperties.put("created", PackageRevisionQueryProperty.CREATED);
        allowedPackageRevisionsSortProperties.put("key", PackageRevisionQueryProperty.KEY);
    }

    protected final ModelHistoryService modelHistoryService;
    protected final PackageRevisionMapper packageRevisionMapper;
    protected final LicenseCheckService licenseCheckService;
    /**
     * May be null, because it is set only when a DesignRestApiInterceptor bean exists, so each use
     * needs a null check.
     */
    protected final DesignRestApiInterceptor restApiInterceptor;

    public PackageRevisionCollectionResource(
            WorkspaceResourceService workspaceResourceService,
            WorkspacePermissionService workspacePermissionService,
            ModelService modelService,
            ModelHistoryService modelHistoryService,
            PackageRevisionMapper packageRevisionMapper,
            LicenseCheckService licenseCheckService,
            ObjectProvider<DesignRestApiInterceptor> restApiInterceptor
    ) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelHistoryService = modelHistoryService;
        this.packageRevisionMapper = packageRevisionMapper;
        this.licenseCheckService = licenseCheckService;
        // getIfAvailable returns null instead of failing when no interceptor bean is defined, so
        // the resource can be created without one.
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
    }

    @ApiOperation(nickname = "getPackageRevisions", value = "Get Package Revisions",
            produces = MediaType.APPLICATION_JSON_VALUE,
            tags = { "Packages" })
    @ApiResponses(value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
            })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/revisions",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public DataResponse<PackageRevisionResponse> getPackageRevisions(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace")
            @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ModelAttribute PackageRevisionsQueryRequest request
    ) {
        // Resolves the package by workspace, type and key through the inherited lookup. The
        // returned model's id is what scopes the revision query below.
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);

        // Order is forced to desc only when both sort and order are absent. Combined with the
        // default sort on created passed below, this lists the newest revisions first.
        if (request.getOrder() == null && request.getSort() == null) {
            request.setOrder("desc");
        }

        PackageRevisionQuery query = modelHistoryService.createPackageRevisionQuery()
                .packageModelId(packageModel.getId());

        // Null or empty search text adds no filter, so every revision of the package matches.
        if (StringUtils.isNotEmpty(request.getSearchText())) {
            query.searchText(request.getSearchText());
        }

        // Applies the request's paging and sorting to the query, with created as the default sort
        // and the static map as the allowed sort names. Each resulting PackageRevision is
        // converted through packageRevisionMapper.
        return PaginateListUtil.paginateList(request, query, "created", allowedPackageRevisionsSortProperties, packageRevisionMapper::map);
    }

    @ApiOperation(nickname = "createPackageRevision", value = "Create Package Revision",
            produces = MediaType.APPLICATION_JSON_VALUE,
            tags = { "Packages" })
    @ApiResponses(value = {
                    @ApiResponse(code = 201, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
            })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/revisions",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public PackageRevisionResponse createPackageRevision(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace")
            @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @RequestBody PackageRevisionCreateRequest request
    ) {
        // Runs the license check for the design product first, before any lookup or write.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // The Workspace object is loaded here because the interceptor receives the workspace
        // itself, not just its key.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);

        // The interceptor runs before the builder, so an exception thrown from it stops the
        // revision from being created.
        if (restApiInterceptor != null) {
            restApiInterceptor.createPackageRevision(workspace, packageModel, request);
        }

        // Builds the revision for the resolved package with the key and description from the
        // request body. The returned PackageRevision is mapped into the response, which is sent
        // with status 201.
        PackageRevision packageRevision = modelHistoryService.createPackageRevisionBuilder()
                .packageModelId(packageModel.getId())
                .key(request.getKey())
                .description(request.getDescription())
                .create();

        return packageRevisionMapper.map(packageRevision);
    }
}
