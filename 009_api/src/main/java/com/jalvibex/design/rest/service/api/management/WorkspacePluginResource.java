/*
 * REST endpoints under /workspaces/{workspaceKey} for the plugins tied to a workspace: listing,
 * reading, downloading, linking, unlinking, model usages and plugins available for linking. Every
 * endpoint first resolves the workspace through WorkspaceResourceService. Endpoints that name a
 * plugin then go through getPluginLinkedToWorkspace, which turns a missing link into
 * FlowableObjectNotFoundException. Linking, unlinking and listing available plugins require
 * "workspace.plugin-management" for the current user's security scope, while the read endpoints
 * make no permission check of their own. Listings are paged through PaginateListUtil and mapped
 * with PluginMapper.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.api.plugin.PluginLinkBuilder;
import com.jalvibex.design.engine.api.plugin.PluginQuery;
import com.jalvibex.design.engine.api.plugin.PluginService;
import com.jalvibex.design.rest.service.api.plugin.PluginCollectionResource;
import com.jalvibex.design.rest.service.api.plugin.PluginMapper;
import com.jalvibex.design.rest.service.api.plugin.PluginModelUsageInfo;
import com.jalvibex.design.rest.service.api.plugin.PluginModelUsageQuery;
import com.jalvibex.design.rest.service.api.plugin.PluginModelUsageQueryImpl;
import com.jalvibex.design.rest.service.api.plugin.PluginResponse;
import com.jalvibex.design.rest.service.api.util.ZipRestUtils;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.flowable.common.rest.api.PaginateRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = { "Workspaces"})
@RestController
public class WorkspacePluginResource {

    protected final WorkspaceResourceService workspaceResourceService;
    protected final WorkspacePermissionService workspacePermissionService;
    // Used for creating and removing plugin links.
    protected final DesignManagementService managementService;
    protected final PluginMapper pluginMapper;
    protected final PluginService pluginService;
    // Used only to supply the command executor for the model-usage query.
    protected final DesignEngineConfiguration engineConfiguration;

    public WorkspacePluginResource(
        WorkspaceResourceService workspaceResourceService,
        WorkspacePermissionService workspacePermissionService,
        DesignManagementService managementService,
        PluginMapper pluginMapper,
        PluginService pluginService,
        DesignEngineConfiguration engineConfiguration
    ) {
        this.workspaceResourceService = workspaceResourceService;
        this.workspacePermissionService = workspacePermissionService;
        this.managementService = managementService;
        this.pluginMapper = pluginMapper;
        this.pluginService = pluginService;
        this.engineConfiguration = engineConfiguration;
    }

    @ApiOperation(value = "Get Workspace Plugins", nickname = "queryWorkspacePlugins", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the requested workspace."),
            @ApiResponse(code = 404, message = "Indicates the requested workspace was not found.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/linked-plugins", produces = MediaType.APPLICATION_JSON_VALUE)
    public DataResponse<PluginResponse> queryWorkspacePlugins(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ModelAttribute WorkspacePluginQueryRequest request
    ) {
        // Resolving the workspace first means a failed lookup surfaces before any plugin query
        // runs.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        
        // Restricts the query to plugins linked to this workspace's id under the scope type
        // "workspace".
        PluginQuery pluginQuery = pluginService.createPluginQuery()
            .linkedToScope(workspace.getId(), "workspace");
        
        // Null or empty search text leaves the filter off, so all linked plugins are returned.
        if (StringUtils.isNotEmpty(request.getSearchText())) {
            pluginQuery.searchText(request.getSearchText());
        }
        
        // Sorts by "name" unless the request asks otherwise. Accepted sort fields are limited to
        // PluginCollectionResource.allowedSortProperties, and each plugin is mapped with
        // pluginMapper.
        return PaginateListUtil.paginateList(request, pluginQuery, "name", PluginCollectionResource.allowedSortProperties, pluginMapper::map);
    }
    
    @ApiOperation(value = "Get Workspace Plugin information", nickname = "getWorkspacePlugin", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the requested workspace."),
        @ApiResponse(code = 404, message = "Indicates the requested workspace was not found or that the plugin is not linked to the workspace.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/linked-plugins/{pluginKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    public PluginResponse getWorkspacePlugin(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "pluginKey", value = "The key of the plugin linked to the workspace") @PathVariable String pluginKey) {
        // A plugin that exists but is not linked to this workspace still produces not-found.
        Plugin plugin = getPluginLinkedToWorkspace(workspaceKey, pluginKey);
        return pluginMapper.map(plugin);
    }
    
    @ApiOperation(value = "Download Workspace Plugin", nickname = "downloadWorkspacePlugin", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the requested workspace."),
        @ApiResponse(code = 404, message = "Indicates the requested workspace was not found or that the plugin is not linked to the workspace.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/linked-plugins/{pluginKey}/download", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<byte[]> downloadWorkspacePlugin(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "pluginKey", value = "The key of the plugin linked to the workspace") @PathVariable String pluginKey
    ) {
        Plugin plugin = getPluginLinkedToWorkspace(workspaceKey, pluginKey);
        // ZipRestUtils builds the archive and the HTTP response from the plugin and pluginService.
        return ZipRestUtils.createPluginZipResponse(plugin, pluginService);
    }
    
    // Convenience overload for endpoints that need nothing from the workspace beyond this lookup.
    protected Plugin getPluginLinkedToWorkspace(String workspaceKey, String pluginKey) {
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        return getPluginLinkedToWorkspace(workspace, pluginKey);
    }
    
    protected Plugin getPluginLinkedToWorkspace(Workspace workspace, String pluginKey) {
        // Filtering by both key and workspace scope means that a plugin which exists only outside
        // this workspace returns null and so triggers the not-found error.
        Plugin plugin = pluginService.createPluginQuery()
            .key(pluginKey)
            .linkedToScope(workspace.getId(), "workspace")
            .singleResult();
        if (plugin == null) {
            throw new FlowableObjectNotFoundException("Plugin with key " + pluginKey + " not found in workspace " + workspace.getKey());
        }
        return plugin;
    }
       
    @ApiOperation(value = "Link Workspace with Plugin", nickname = "linkWorkspaceWithPlugin", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the requested workspace."),
            @ApiResponse(code = 404, message = "Indicates the requested workspace was not found.")
    })
    @ResponseStatus(code = HttpStatus.CREATED)
    @PostMapping(value = "/workspaces/{workspaceKey}/linked-plugins", produces = MediaType.APPLICATION_JSON_VALUE)
    public void linkWorkspaceWithPlugin(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @RequestBody WorkspaceLinkPluginRequest request
    ) {
        // The workspace is looked up before the permission check, so an unknown key fails in the
        // lookup rather than with 403.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Under WorkspacePermissionServiceImpl this string is granted only to the owner role.
        if (!workspacePermissionService.hasPermission("workspace.plugin-management", workspace, securityScope)) {
            throw new FlowableForbiddenException("No permission to link workspace with plugins");
        }

        String pluginId = request.getPluginId();
        String pluginKey = request.getPluginKey();

        // Exactly one of id or key must be given: both set fails here, and neither set fails in
        // the else branch below. Empty strings count as not set.
        if (StringUtils.isNotEmpty(pluginId) && StringUtils.isNotEmpty(pluginKey)) {
            throw new FlowableIllegalArgumentException("both pluginKey and pluginId are set");
        }

        // The builder is bound to the workspace id; the plugin is chosen by key or by id, and
        // nothing is stored until link() is called.
        PluginLinkBuilder linkBuilder = managementService.createPluginLinkBuilder(workspace.getId());
        if (StringUtils.isNotEmpty(pluginKey)) {
            linkBuilder.pluginKey(pluginKey);

        } else if (StringUtils.isNotEmpty(pluginId)) {
            linkBuilder.pluginId(pluginId);

        } else {
            throw new FlowableIllegalArgumentException("one of pluginKey or pluginId must be set");
        }
        // Creates the link; the endpoint answers 201 with no body.
        linkBuilder.link();
    }

    @ApiOperation(value = "Unlink Workspace from Plugin", nickname = "unlinkWorkspaceFromPlugin", produces = MediaType.APPLICATION_JSON_VALUE, code = 204)
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the requested workspace."),
        @ApiResponse(code = 404, message = "Indicates the requested workspace was not found or that the plugin is not linked to the workspace.")
    })
    @ResponseStatus(code = HttpStatus.NO_CONTENT)
    @DeleteMapping(value = "/workspaces/{workspaceKey}/linked-plugins/{pluginKey}", produces = MediaType.APPLICATION_JSON_VALUE)
    public void unlinkWorkspaceFromPlugin(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "pluginKey", value = "The key of the plugin linked to the workspace") @PathVariable String pluginKey
    ) {
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The permission check comes before the link check, so an unauthorised caller gets 403
        // even when the plugin is not linked.
        if (!workspacePermissionService.hasPermission("workspace.plugin-management", workspace, DesignSecurityUtils.getCurrentUserSecurityScope())) {
            throw new FlowableForbiddenException("No permission to unlink plugin from workspace");
        }
        
        // Confirms the link exists (not-found otherwise) and supplies the stored plugin key used
        // for removal.
        Plugin plugin = getPluginLinkedToWorkspace(workspace, pluginKey);
        managementService.removePluginLink(workspace.getId(), plugin.getKey());
    }

    @ApiOperation(value = "Query Workspace Plugin Model Usages", nickname = "queryWorkspacePluginModelUsages", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the requested workspace."),
        @ApiResponse(code = 404, message = "Indicates the requested workspace was not found or that the plugin is not linked to the workspace.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/linked-plugins/{pluginKey}/model-usages", produces = MediaType.APPLICATION_JSON_VALUE)
    public DataResponse<PluginModelUsageInfo> queryWorkspacePluginModelUsages(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "pluginKey", value = "The key of the plugin linked to the workspace") @PathVariable String pluginKey,
        @ModelAttribute PaginateRequest request
    ) {
        // No permission check here; the only requirements are that the workspace resolves and the
        // plugin is linked to it.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Plugin plugin = getPluginLinkedToWorkspace(workspace, pluginKey);

        // The query runs on the engine's command executor and is narrowed to this plugin's id
        // within this workspace's id.
        PluginModelUsageQuery pluginModelUsageQuery = new PluginModelUsageQueryImpl(engineConfiguration.getCommandExecutor())
            .pluginId(plugin.getId())
            .workspaceId(workspace.getId());

        // Sorts by "default" unless the request asks otherwise. Results are already
        // PluginModelUsageInfo, so the mapper passes the list through unchanged.
        return PaginateListUtil.paginateList(request, pluginModelUsageQuery, "default", PluginModelUsageQuery.ALLOWED_SORT_PROPERTIES, list -> list);
    }

    @ApiOperation(value = "Query plugins that are available to be linked to the workspace", nickname = "queryAvailablePluginsForLinkingToWorkspace", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the requested workspace or to query for available plugins."),
            @ApiResponse(code = 404, message = "Indicates the requested workspace was not found.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/available-plugins", produces = MediaType.APPLICATION_JSON_VALUE)
    public DataResponse<PluginResponse> queryAvailablePluginsForLinkingToWorkspace(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ModelAttribute WorkspaceAvailablePluginQueryRequest request
    ) {
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The same owner-level permission as linking, since this listing exists to feed the link
        // endpoint.
        if (!workspacePermissionService.hasPermission("workspace.plugin-management", workspace, DesignSecurityUtils.getCurrentUserSecurityScope())) {
            throw new FlowableForbiddenException("No permission to query available plugins for workspace");
        }

        // Candidates are restricted to plugins visible to the workspace's tenant, not the
        // caller's, and to the latest entries.
        PluginQuery pluginQuery = pluginService.createPluginQuery().availableForScope(workspace.getId(), "workspace")
            .visibleToTenantId(workspace.getTenantId())
            .latest();

        if (StringUtils.isNotEmpty(request.getSearchText())) {
            pluginQuery.searchText(request.getSearchText());
        }

        return PaginateListUtil.paginateList(request, pluginQuery, "name", PluginCollectionResource.allowedSortProperties, pluginMapper::map);
    }

    protected Workspace getWorkspaceByKey(String workspaceKey) {
        // The single point of workspace resolution for every endpoint; a subclass can override it
        // to change how all endpoints find the workspace.
        return workspaceResourceService.getWorkspaceByKey(workspaceKey);
    }
    
}
