/*
 * Serves the REST endpoints under /workspaces for listing, creating, reading, updating and
 * deleting workspaces, and for managing a workspace's visibility, allowed package type and
 * shared-workspace link. Most endpoints that change or look up a single workspace run the same
 * steps in order: the license check, then loading the workspace by key through the resource
 * service, then a named permission check against the current user's security scope, then request
 * validation, and finally the call to the management or resource service. Responses are built by
 * the map helpers, which combine the mapper's output with an optional shared-workspace summary and
 * a state from the state provider. The set and remove shared-workspace endpoints share a guard
 * that counts model relations reaching other workspaces.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceQuery;
import com.jalvibex.design.engine.api.management.WorkspaceUpdateBuilder;
import com.jalvibex.design.engine.impl.management.WorkspaceQueryProperty;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.model.relation.CountModelRelationsWithDifferentWorkspaceCmd;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Workspaces")
@RestController
public class WorkspaceResource {

    /**
     * Sort names accepted by both query endpoints, mapped to engine query properties. Only "key"
     * and "name" are listed, and "key" is the default sort passed to PaginateListUtil. The map is
     * filled once in the static block and only read afterwards.
     */
    private static final Map<String, QueryProperty> allowedWorkspaceSortProperties = new HashMap<>();

    static {
        allowedWorkspaceSortProperties.put("key", WorkspaceQueryProperty.KEY);
        allowedWorkspaceSortProperties.put("name", WorkspaceQueryProperty.NAME);
    }

    protected final WorkspaceMapper workspaceMapper;
    protected final WorkspaceResourceService workspaceResourceService;
    protected final WorkspacePermissionService workspacePermissionService;
    protected final DesignManagementService managementService;
    /**
     * Supplies the state put on every response built by map(Workspace, boolean,
     * DesignSecurityScope).
     */
    protected final WorkspaceStateProvider workspaceStateProvider;
    protected final LicenseCheckService licenseCheckService;
    protected final DesignEngineConfiguration engineConfiguration;

    public WorkspaceResource(WorkspaceMapper workspaceMapper, WorkspaceResourceService workspaceResourceService,
            WorkspacePermissionService workspacePermissionService, DesignManagementService managementService,
            ObjectProvider<WorkspaceStateProvider> workspaceStateProvider, LicenseCheckService licenseCheckService,
            DesignEngineConfiguration engineConfiguration) {
        this.workspaceMapper = workspaceMapper;
        this.workspaceResourceService = workspaceResourceService;
        this.workspacePermissionService = workspacePermissionService;
        this.managementService = managementService;
        // ObjectProvider.getIfAvailable falls back to a new TenantBasedWorkspaceStateProviderImpl
        // when no WorkspaceStateProvider bean is available, so this field is never left null by
        // the constructor.
        this.workspaceStateProvider = workspaceStateProvider.getIfAvailable(TenantBasedWorkspaceStateProviderImpl::new);
        this.licenseCheckService = licenseCheckService;
        this.engineConfiguration = engineConfiguration;
    }

    @ApiOperation(value = "Query Workspaces", nickname = "queryWorkspaces", produces = "application/json")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query workspaces.")
            }
    )
    @GetMapping(value = "/workspaces", produces = "application/json")
    public DataResponse<WorkspaceResponse> queryWorkspaces(@ModelAttribute WorkspaceQueryRequest request) {
        // The single-argument overload passes includeDefaultTenantSharedWorkspaces = true. A
        // missing tenantId in the request is passed on as null.
        WorkspaceQuery query = workspaceResourceService.createWorkspaceQuery(request.getTenantId());

        // isNotEmpty treats both null and "" as absent, so a blank search text adds no filter.
        if (StringUtils.isNotEmpty(request.getSearchText())) {
            query.searchText(request.getSearchText());
        }

        // Only null skips this filter; an empty list is still passed to keyNotIn.
        if (request.getKeyNotIn() != null) {
            query.keyNotIn(request.getKeyNotIn());
        }

        if (request.getAllowedPackageType() != null) {
            query.allowedPackageType(request.getAllowedPackageType());
        }

        // Uses the list overload of map, which reads the security scope once and maps each
        // workspace without its shared-workspace summary.
        return PaginateListUtil.paginateList(request, query, "key", allowedWorkspaceSortProperties, this::map);
    }

    @ApiOperation(value = "Create Workspaces", nickname = "createWorkspace", produces = "application/json")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 201, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query workspaces.")
            }
    )
    @PostMapping(value = "/workspaces", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public WorkspaceResponse createWorkspace(@RequestBody WorkspaceCreateRequest request) {
        // The license check comes first, so a request with an invalid body still fails here when
        // the license check does not pass.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // Both a null key and an empty key are rejected before any permission or tenant logic
        // runs.
        if (StringUtils.isEmpty(request.getKey())) {
            throw new FlowableIllegalArgumentException("key is required when creating a workspace");
        }

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Either admin rights or the "access-workspaceCreate" authority is enough to continue.
        if (!scope.hasAdminRights() && !scope.hasAuthority("access-workspaceCreate")) {
            throw new FlowableForbiddenException("No permission to create a workspace");
        }

        // Tenant resolution: with no tenantId in the body, the caller's own tenant is used. Any
        // non-null tenantId requires super admin rights. For example, a non-super admin who sends
        // their own tenant id explicitly is still refused, because only the null case is allowed
        // for them.
        String tenantId;
        if (request.getTenantId() == null) {
            tenantId = scope.getTenantId();
        } else {
            if (scope.hasSuperAdminRights()) {
                tenantId = request.getTenantId();
            } else {
                throw new FlowableForbiddenException("Only super admin users are allowed to create workspaces cross tenants");
            }
        }

        Workspace workspace = workspaceResourceService.createWorkspace(request, tenantId);
        // includeSharedWorkspace is false here, so the response carries no shared-workspace
        // summary, and no permissions are set on it.
        return map(workspace, false, scope);
    }

    @ApiOperation(value = "Get Workspace information", nickname = "getWorkspace", produces = "application/json")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the requested workspace.")
            }
    )
    @GetMapping(value = "/workspaces/{workspaceKey}", produces = "application/json")
    public WorkspaceResponse getWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey) {
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Unlike the query endpoint, this response includes the shared-workspace summary when the
        // workspace has a shared workspace id.
        WorkspaceResponse response = map(workspace, true, scope);
        // Permissions are computed for the same scope that map used, and they are only attached on
        // this endpoint.
        response.setPermissions(workspacePermissionService.getPermissions(workspace, scope));
        return response;
    }

    @ApiOperation(value = "Update Workspace", nickname = "updateWorkspace", produces = "application/json")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query workspaces."),
                    @ApiResponse(code = 404, message = "Indicates the workspace does not exist.")
            }
    )
    @PutMapping(value = "/workspaces/{workspaceKey}", produces = "application/json")
    public WorkspaceResponse updateWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @RequestBody WorkspaceUpdateRequest request) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();

        // Requires the "workspace.edit" permission on the loaded workspace. The workspace must be
        // loaded first because the check is made against it.
        if (!workspacePermissionService.hasPermission("workspace.edit", workspace, scope)) {
            throw new FlowableForbiddenException("No permission to update workspace");
        }

        WorkspaceUpdateBuilder updateBuilder = managementService.createWorkspaceUpdateBuilder()
                .workspaceId(workspace.getId());
        // Records whether any field was supplied. Name and description are applied whenever the
        // request marks them as set, whatever their value, while key is applied only when it is
        // non-empty, so an empty key never reaches the builder.
        boolean updated = false;

        if (request.isNameSet()) {
            updateBuilder.name(request.getName());
            updated = true;
        }

        if (request.isDescriptionSet()) {
            updateBuilder.description(request.getDescription());
            updated = true;
        }

        if (StringUtils.isNotEmpty(request.getKey())) {
            updateBuilder.key(request.getKey());
            updated = true;
        }

        // A body that sets none of name, description or a non-empty key is rejected with 400
        // instead of issuing an empty update.
        if (!updated) {
            throw new FlowableIllegalArgumentException("No update parameters have been provided");
        }

        // update() returns the stored workspace, which replaces the loaded one so the response
        // reflects the new values.
        workspace = updateBuilder.update();

        return map(workspace, true, scope);
    }

    @ApiOperation(value = "Update Workspace Visibility", nickname = "updateWorkspaceVisibility", produces = "application/json")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 204, message = "Indicates the visibility was updated."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query workspaces."),
                    @ApiResponse(code = 404, message = "Indicates the workspace does not exist.")
            }
    )
    @PutMapping("/workspaces/{workspaceKey}/visibility")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateWorkspaceVisibility(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @RequestBody WorkspaceUpdateVisibilityRequest request) {

        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        if (!workspacePermissionService.hasPermission("workspace.visibility.edit", workspace, DesignSecurityUtils.getCurrentUserSecurityScope())) {
            throw new FlowableForbiddenException("No permission to update workspace visibility");
        }

        // The new visibility must be non-empty.
        String newVisibility = request.getVisibility();
        if (StringUtils.isEmpty(newVisibility)) {
            throw new FlowableIllegalArgumentException("visibility is empty");
        }

        // The comparison uses case-sensitive equals. Sending the current visibility again is
        // rejected, so repeating the same PUT fails the second time.
        if (newVisibility.equals(workspace.getVisibility())) {
            throw new FlowableIllegalArgumentException("Workspace already has " + newVisibility + " visibility");
        }

        // Delegates to the resource service, not to the management service that the package-type
        // and shared-workspace endpoints use.
        workspaceResourceService.updateWorkspaceVisibility(workspace, newVisibility);
    }

    @ApiOperation(value = "Update Workspace Allowed Package Type", nickname = "updateWorkspaceAllowedPackageType", produces = "application/json")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 204, message = "Indicates the visibility was updated."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to update the allowed package type."),
                    @ApiResponse(code = 404, message = "Indicates the workspace does not exist.")
            }
    )
    @PutMapping("/workspaces/{workspaceKey}/allowed-package-type")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateWorkspaceAllowedPackageType(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @RequestBody WorkspaceUpdateAllowedPackageTypeRequest request) {

        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        if (!workspacePermissionService.hasPermission("workspace.allowed-package-type.edit", workspace, DesignSecurityUtils.getCurrentUserSecurityScope())) {
            throw new FlowableForbiddenException("No permission to update workspace allowed package type");
        }

        PackageType newAllowedPackageType = request.getAllowedPackageType();
        // A missing allowedPackageType is rejected before it is compared with the current value.
        if (newAllowedPackageType == null) {
            throw new FlowableIllegalArgumentException("allowedPackageType is not provided");
        }

        // Setting the type the workspace already has is rejected with 400 instead of being treated
        // as a no-op.
        if (newAllowedPackageType.equals(workspace.getAllowedPackageType())) {
            throw new FlowableIllegalArgumentException("Workspace already has " + newAllowedPackageType + " allowed package type");
        }

        managementService.updateWorkspaceAllowedPackageType(workspace.getId(), newAllowedPackageType);
    }

    @ApiOperation(value = "Set shared workspace on workspace", nickname = "setSharedWorkspaceOnWorkspace", produces = "application/json", code = 204)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 204, message = "Indicates the workspace shared workspace was updated."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to set the shared workspace."),
                    @ApiResponse(code = 404, message = "Indicates the workspace does not exist.")
            }
    )
    @PutMapping("/workspaces/{workspaceKey}/shared-workspace")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setSharedWorkspaceOnWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @RequestBody WorkspaceSetSharedWorkspaceRequest request) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        if (!workspacePermissionService.hasPermission("workspace.shared-workspace.edit", workspace, DesignSecurityUtils.getCurrentUserSecurityScope())) {
            throw new FlowableForbiddenException("No permission to update workspace shared workspace");
        }

        // Exactly one of sharedWorkspaceId and sharedWorkspaceKey must be non-empty. If both are
        // set, the request fails here; if neither is set, it fails in the final else branch. The
        // id takes precedence only in the sense that it is checked first once the both-set case
        // has been excluded.
        String sharedWorkspaceKey = request.getSharedWorkspaceKey();
        String sharedWorkspaceId = request.getSharedWorkspaceId();
        if (StringUtils.isNotEmpty(sharedWorkspaceKey) && StringUtils.isNotEmpty(sharedWorkspaceId)) {
            throw new FlowableIllegalArgumentException("both sharedWorkspaceId and sharedWorkspaceKey are set");
        }

        Workspace sharedWorkspace;
        if (StringUtils.isNotEmpty(sharedWorkspaceId)) {
            // The query is built with a null tenant and includeDefaultTenantSharedWorkspaces =
            // false. A null result is reported as either missing or inaccessible, without telling
            // the two apart.
            sharedWorkspace = workspaceResourceService.createWorkspaceQuery(false).id(sharedWorkspaceId).singleResult();
            if (sharedWorkspace == null) {
                throw new FlowableIllegalArgumentException("Shared workspace with id " + sharedWorkspaceId + " does not exist or the user does not have access to it");
            }

        } else if (StringUtils.isNotEmpty(sharedWorkspaceKey)) {
            sharedWorkspace = workspaceResourceService.createWorkspaceQuery(false).key(sharedWorkspaceKey).singleResult();
            if (sharedWorkspace == null) {
                throw new FlowableIllegalArgumentException("Shared workspace with key " + sharedWorkspaceKey + " does not exist or the user does not have access to it");
            }

        } else {
            throw new FlowableIllegalArgumentException("one of sharedWorkspaceId or sharedWorkspaceKey must be set");
        }

        // The model-relation guard runs only after the target shared workspace has been resolved,
        // so an unknown id or key is reported before any "models in use" error. forceUpdate skips
        // the guard entirely.
        if (!request.isForceUpdate()) {
            if (isSharedWorkspaceModelUsed(workspace)) {
                throw new FlowableIllegalArgumentException("Cannot update shared workspace from workspace that has models in it. Please remove the link between "
                        + "those models or force the removal of the shared workspace.");
            }
        }

        // Both ids come from loaded workspaces, never directly from the request values.
        managementService.setSharedWorkspace(workspace.getId(), sharedWorkspace.getId());
    }

    @ApiOperation(value = "Remove workspace", nickname = "removeWorkspace", produces = "application/json", code = 204)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 204, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to set the workspace."),
                    @ApiResponse(code = 404, message = "Indicates the workspace does not exist.")
            }
    )
    @DeleteMapping("/workspaces/{workspaceKey}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // Deletion requires the "workspace.delete" permission and uses the loaded workspace's id,
        // not the key from the path.
        if (!workspacePermissionService.hasPermission("workspace.delete", workspace, DesignSecurityUtils.getCurrentUserSecurityScope())) {
            throw new FlowableForbiddenException("No permission to delete workspace");
        }

        managementService.deleteWorkspace(workspace.getId());
    }

    @ApiOperation(value = "Remove shared workspace from workspace", nickname = "removeSharedWorkspaceFromWorkspace", produces = "application/json", code = 204)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 204, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to set the shared workspace."),
                    @ApiResponse(code = 404, message = "Indicates the workspace does not exist.")
            }
    )
    @DeleteMapping("/workspaces/{workspaceKey}/shared-workspace")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void removeSharedWorkspaceFromWorkspace(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "forceRemove", value = "Force remove in case the models of the shared workspace are used")
            @RequestParam(name = "forceRemove", required = false, defaultValue = "false") boolean forceRemove) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // Uses the same "workspace.shared-workspace.edit" permission as setting the shared
        // workspace.
        if (!workspacePermissionService.hasPermission("workspace.shared-workspace.edit", workspace, DesignSecurityUtils.getCurrentUserSecurityScope())) {
            throw new FlowableForbiddenException("No permission to update workspace shared workspace");
        }

        // forceRemove defaults to false, so by default removal is refused when any model relation
        // reaches another workspace.
        if (!forceRemove) {
            if (isSharedWorkspaceModelUsed(workspace)) {
                throw new FlowableIllegalArgumentException("Cannot remove shared workspace from workspace that has models in it. Please remove the link between "
                        + "those models or force the removal of the shared workspace.");
            }
        }

        managementService.removeSharedWorkspace(workspace.getId());
    }

    @ApiOperation(value = "Query workspaces that can be set as shared for the workspace", nickname = "queryAvailableSharedWorkspacesForWorkspace",
            produces = "application/json")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the workspace shared workspace was removed."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to set the shared workspace."),
                    @ApiResponse(code = 404, message = "Indicates the workspace does not exist.")
            }
    )
    @GetMapping("/workspaces/{workspaceKey}/available-shared-workspaces")
    public DataResponse<WorkspaceResponse> queryAvailableSharedWorkspaces(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ModelAttribute WorkspaceQueryRequest request) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // Listing candidates requires the same permission as changing the shared workspace.
        if (!workspacePermissionService.hasPermission("workspace.shared-workspace.edit", workspace, DesignSecurityUtils.getCurrentUserSecurityScope())) {
            throw new FlowableForbiddenException("No permission to query for available shared workspaces");
        }

        // The workspace itself and its system workspace cannot be chosen as shared workspace
        List<String> workspaceIds = new ArrayList<>();
        // The system workspace may not exist, so it is added to the exclusion list only when it is
        // found. The workspace's own id is always excluded.
        Workspace systemWorkspace = managementService.findSystemWorkspaceForWorkspaceId(workspace.getId());
        workspaceIds.add(workspace.getId());
        if (systemWorkspace != null) {
            workspaceIds.add(systemWorkspace.getId());
        }

        // Candidates are restricted to workspaces that have no shared workspace themselves and are
        // not in the exclusion list. The query does not include default-tenant shared workspaces.
        WorkspaceQuery query = workspaceResourceService.createWorkspaceQuery(false)
                .withoutSharedWorkspace()
                .idNotIn(workspaceIds);

        if (StringUtils.isNotEmpty(request.getSearchText())) {
            query.searchText(request.getSearchText());
        }

        if (request.getKeyNotIn() != null) {
            query.keyNotIn(request.getKeyNotIn());
        }

        if (request.getAllowedPackageType() != null) {
            query.allowedPackageType(request.getAllowedPackageType());
        }

        // Maps with workspaceMapper::map directly, so these results carry neither a state nor a
        // shared-workspace summary, unlike the results of queryWorkspaces.
        return PaginateListUtil.paginateList(request, query, "key", allowedWorkspaceSortProperties, workspaceMapper::map);
    }

    /**
     * Builds a response from the mapper, then adds extras. The shared workspace is looked up only
     * when includeSharedWorkspace is true and an id is present. If that lookup finds nothing, the
     * summary is simply left off. The state is always set from the state provider for the given
     * scope.
     */
    protected WorkspaceResponse map(Workspace workspace, boolean includeSharedWorkspace, DesignSecurityScope securityScope) {
        String sharedWorkspaceId = workspace.getSharedWorkspaceId();
        Workspace sharedWorkspace = null;
        if (includeSharedWorkspace && StringUtils.isNotEmpty(sharedWorkspaceId)) {
            // This lookup goes through the management service's query rather than the resource
            // service's tenant-scoped query.
            sharedWorkspace = managementService.createWorkspaceQuery().id(sharedWorkspaceId).singleResult();
        }

        WorkspaceResponse response = workspaceMapper.map(workspace);
        if (sharedWorkspace != null) {
            response.setSharedWorkspace(workspaceMapper.mapToShared(sharedWorkspace));
        }
        response.setState(workspaceStateProvider.getWorkspaceState(workspace, securityScope));
        return response;
    }

    protected List<WorkspaceResponse> map(List<Workspace> workspaces) {
        // The scope is read once for the whole list instead of once per workspace, and each entry
        // is mapped without its shared-workspace summary.
        List<WorkspaceResponse> responses = new ArrayList<>(workspaces.size());
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        for (Workspace workspace : workspaces) {
            responses.add(map(workspace, false, securityScope));
        }
        return responses;
    }

    /**
     * All single-workspace endpoints resolve the path key through this method, so the not-found
     * behaviour is entirely up to the resource service.
     */
    protected Workspace getWorkspaceByKey(String workspaceKey) {
        return workspaceResourceService.getWorkspaceByKey(workspaceKey);
    }

    // True when models of this workspace are related to models living in another workspace
    protected boolean isSharedWorkspaceModelUsed(Workspace workspace) {
        // The count comes from a command run through the engine's command executor. Any positive
        // count means the workspace is in use: for example, 0 gives false and 3 gives true.
        Long count = engineConfiguration.getCommandExecutor().execute(new CountModelRelationsWithDifferentWorkspaceCmd(workspace.getId()));
        return count > 0;
    }
}
