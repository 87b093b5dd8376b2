/*
 * Exposes REST endpoints under /plugin-management/plugins/{pluginId} to read, download, delete and
 * list versions, resources and model usages of one plugin. Every endpoint first resolves the
 * plugin through getPluginFromRequest. That method checks plugin management access for the current
 * user's security scope, loads the plugin by id and reports tenant plugins of other tenants to non
 * super admins as not found. Resource endpoints then query that plugin's resources through
 * PluginService. Listing endpoints build an engine query and pass it to PaginateListUtil with a
 * default sort key, a whitelist of sort keys and a mapper into response objects.
 */
package com.jalvibex.design.rest.service.api.plugin;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.api.plugin.PluginQuery;
import com.jalvibex.design.engine.api.plugin.PluginResourceQuery;
import com.jalvibex.design.engine.api.plugin.PluginService;
import com.jalvibex.design.engine.impl.plugin.PluginResourceQueryProperty;
import com.jalvibex.design.rest.service.api.util.ZipRestUtils;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Plugin Management")
@RestController
public class PluginResource extends BasePluginManagementResource {

    /**
     * Whitelist of sort keys accepted by listPluginResources, mapping the request's sort value to
     * a resource query property; name is the only entry and also the default key passed there.
     */
    private static final Map<String, QueryProperty> allowedResourceSortProperties = new HashMap<>();

    static {
        allowedResourceSortProperties.put("name", PluginResourceQueryProperty.NAME);
    }

    /**
     * engineConfiguration supplies the command executor that the model usage query runs on.
     */
    protected final PluginService pluginService;
    protected final PluginMapper pluginMapper;
    protected final PluginResourceMapper pluginResourceMapper;
    protected final LicenseCheckService licenseCheckService;
    protected final DesignEngineConfiguration engineConfiguration;

    public PluginResource(PluginService pluginService, PluginMapper pluginMapper, PluginResourceMapper pluginResourceMapper, LicenseCheckService licenseCheckService,
            DesignEngineConfiguration engineConfiguration) {
        this.pluginService = pluginService;
        this.pluginMapper = pluginMapper;
        this.pluginResourceMapper = pluginResourceMapper;
        this.licenseCheckService = licenseCheckService;
        this.engineConfiguration = engineConfiguration;
    }

    @ApiOperation(
            value = "Get Plugin",
            nickname = "getPlugin",
            produces = "application/json"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to access the plugin."),
            @ApiResponse(code = 404, message = "Indicates the requested plugin does not exist.")
    })
    @GetMapping(value = "/plugin-management/plugins/{pluginId}", produces = "application/json")
    public PluginResponse getPlugin(
            @ApiParam(name = "pluginId", value = "The id of the plugin") 
            @PathVariable String pluginId) {
        
        // Access and tenant checks happen inside this call, so the mapper only sees a plugin the
        // caller may see.
        Plugin plugin = getPluginFromRequest(pluginId);
        return pluginMapper.map(plugin);
    }

    @ApiOperation(
            value = "Download Plugin",
            nickname = "downloadPlugin",
            produces = "application/zip"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to access the plugin."),
            @ApiResponse(code = 404, message = "Indicates the requested plugin does not exist.")
    })
    @GetMapping(value = "/plugin-management/plugins/{pluginId}/download", produces = "application/zip")
    public ResponseEntity<byte[]> downloadPlugin(
            @ApiParam(name = "pluginId", value = "The id of the plugin") 
            @PathVariable String pluginId) {
        
        Plugin plugin = getPluginFromRequest(pluginId);
        // The zip body is built by ZipRestUtils from the plugin and PluginService once the access
        // checks have passed.
        return ZipRestUtils.createPluginZipResponse(plugin, pluginService);
    }

    @ApiOperation(
            value = "List Plugin Versions",
            nickname = "listPluginVersions",
            produces = "application/json"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to access the plugin."),
            @ApiResponse(code = 404, message = "Indicates the requested plugin does not exist.")
    })
    @GetMapping(value = "/plugin-management/plugins/{pluginId}/versions", produces = "application/json")
    public DataResponse<PluginResponse> listPluginVersions(
            @ApiParam(name = "pluginId", value = "The id of the plugin") 
            @PathVariable String pluginId,
             @ModelAttribute PluginVersionQueryRequest request) {

        Plugin plugin = getPluginFromRequest(pluginId);

        // Versions are plugins sharing the resolved plugin's key in the same scope: a global
        // plugin lists only global plugins, a tenant plugin only tenant plugins visible to its
        // tenant.
        PluginQuery query = pluginService.createPluginQuery()
                .key(plugin.getKey());
        if (plugin.isGlobal()) {
            query.onlyGlobalPlugins();
        } else {
            query.visibleToTenantId(plugin.getTenantId())
                    .onlyTenantPlugins();
        }

        String searchText = request.getSearchText();
        if (StringUtils.isNotEmpty(searchText)) {
            // A text without a wildcard becomes a prefix pattern, for example 2.1 turns into 2.1%
            // and matches both 2.1.0 and 2.10; a text that already contains % is used unchanged.
            if (!searchText.contains("%")) {
                searchText = searchText + "%";
            }

            query.versionLike(searchText);
        }

        // Newest versions come first unless the caller chose an order or sorts by something other
        // than version; a request with no sort and no order gets version desc, while sort=name
        // leaves the order unset.
        if (request.getOrder() == null && (request.getSort() == null || request.getSort().equals("version"))) {
            // By default ordering by version desc
            request.setOrder("desc");
        }

        // Sort keys are checked against PluginCollectionResource.allowedSortProperties, with
        // version as the default key.
        return PaginateListUtil.paginateList(request, query, "version", PluginCollectionResource.allowedSortProperties, pluginMapper::map);
    }

    @ApiOperation(
            value = "List Plugin Resource",
            nickname = "listPluginResources",
            produces = "application/json"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to access the plugin."),
            @ApiResponse(code = 404, message = "Indicates the requested plugin does not exist.")
    })
    @GetMapping(value = "/plugin-management/plugins/{pluginId}/resources", produces = "application/json")
    public DataResponse<PluginResourceResponse> listPluginResources(
            @ApiParam(name = "pluginId", value = "The id of the plugin") 
            @PathVariable String pluginId,
            @ModelAttribute PluginResourceQueryRequest request) {

        Plugin plugin = getPluginFromRequest(pluginId);

        // Only resources attached to the resolved plugin's id are listed, so resources of a plugin
        // rejected by getPluginFromRequest are never reached.
        PluginResourceQuery query = pluginService.createPluginResourceQuery()
                .pluginId(plugin.getId());

        String searchText = request.getSearchText();
        if (StringUtils.isNotEmpty(searchText)) {
            // Unlike the version search, the text is passed as given, with no wildcard added.
            query.searchText(searchText);
        }

        return PaginateListUtil.paginateList(request, query, "name", allowedResourceSortProperties, pluginResourceMapper::map);
    }

    @ApiOperation(
            value = "Get Plugin Resource",
            nickname = "getPluginResource",
            produces = "application/json"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to access the plugin."),
            @ApiResponse(code = 404, message = "Indicates the requested plugin does not exist or it does not contain the resource.")
    })
    @GetMapping(value = "/plugin-management/plugins/{pluginId}/resources/{resourceName}", produces = "application/json")
    public PluginResourceResponse getPluginResource(
            @ApiParam(name = "pluginId", value = "The id of the plugin") 
            @PathVariable String pluginId,
            @ApiParam(name = "resourceName", value = "The name of the resource") 
            @PathVariable String resourceName) {

        // Passing false keeps the content unloaded for this metadata call; the mapper copies only
        // id, name, reference and reference type.
        return pluginResourceMapper.map(getPluginResourceFromRequest(pluginId, resourceName, false));
    }

    @ApiOperation(
            value = "Download Plugin Resource",
            nickname = "downloadPluginResource",
            produces = "application/json"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to access the plugin."),
            @ApiResponse(code = 404, message = "Indicates the requested plugin does not exist or it does not contain the resource.")
    })
    @GetMapping(value = "/plugin-management/plugins/{pluginId}/resources/{resourceName}/download", produces = "application/json")
    public ResponseEntity<byte[]> downloadPluginResource(
            @ApiParam(name = "pluginId", value = "The id of the plugin") 
            @PathVariable String pluginId,
            @ApiParam(name = "resourceName", value = "The name of the resource") 
            @PathVariable String resourceName) {

        // includeContent is true so that the query loads the bytes that form the response body.
        com.jalvibex.design.engine.api.plugin.PluginResource resource = getPluginResourceFromRequest(pluginId, resourceName, true);

        // The bytes are sent as JSON in an attachment named after the resource, with the filename
        // encoded as UTF-8 so that non-ASCII names survive in the header.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .header("Content-Disposition", ContentDisposition.attachment()
                        .filename(resource.getName(), StandardCharsets.UTF_8)
                        .build()
                        .toString())
                .body(resource.getBytes());
    }

    @ApiOperation(
            value = "Delete Plugin",
            nickname = "deletePlugin",
            code = 204,
            produces = "application/json"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to delete the plugin."),
            @ApiResponse(code = 404, message = "Indicates the requested plugin does not exist.")
    })
    @DeleteMapping(value = "/plugin-management/plugins/{pluginId}", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deletePlugin(
            @ApiParam(name = "pluginId", value = "The id of the plugin") 
            @PathVariable String pluginId) {

        // The scope is read up front because the global plugin check below needs the super admin
        // flag.
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        
        Plugin plugin = getPluginFromRequest(pluginId);

        // For non super admins, tenant plugins of other tenants are already reported as not found;
        // a global plugin is visible to every caller with access but can be deleted only by a
        // super admin.
        if (plugin.isGlobal() && !scope.hasSuperAdminRights()) {
            throw new FlowableForbiddenException("Only super admins are allowed to delete global plugins");
        }

        pluginService.deletePlugin(plugin.getId());
    }

    @ApiOperation(
            value = "List models using the plugin",
            nickname = "listModelsUsingThePlugin",
            produces = "application/json"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to access the plugin."),
            @ApiResponse(code = 404, message = "Indicates the requested plugin does not exist.")
    })
    @GetMapping(value = "/plugin-management/plugins/{pluginId}/model-usages", produces = "application/json")
    public DataResponse<PluginModelUsageInfo> listModelsUsingThePlugin(
            @ApiParam(name = "pluginId", value = "The id of the plugin") 
            @PathVariable String pluginId, 
            @ModelAttribute PluginModelUsageQueryRequest request) {

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Access is validated before the lookup, and getPluginFromRequest performs the same check
        // again with a freshly read scope.
        validatePluginManagementAccess(scope);
        
        Plugin plugin = getPluginFromRequest(pluginId);

        PluginModelUsageQuery query = new PluginModelUsageQueryImpl(engineConfiguration.getCommandExecutor()).pluginId(plugin.getId());

        // Without a tenantId, super admins see usages in every tenant and other users only in
        // their own. With a tenantId, only a super admin may send it, so a tenant user sending
        // tenantId=other gets 403.
        if (request.getTenantId() == null) {
            if (!scope.hasSuperAdminRights()) {
                query.tenantId(scope.getTenantId());
            }

        } else {
            if (!scope.hasSuperAdminRights()) {
                throw new FlowableForbiddenException("Only super admin users are allowed to query models cross tenants");
            }
            query.tenantId(request.getTenantId());
        }

        // The query already yields PluginModelUsageInfo items, so the mapping step returns the
        // list unchanged; sort keys come from PluginModelUsageQuery.ALLOWED_SORT_PROPERTIES, with
        // default as the default key.
        return PaginateListUtil.paginateList(request, query, "default", PluginModelUsageQuery.ALLOWED_SORT_PROPERTIES, list -> list);
    }

    /**
     * The plugin checks run first, so an unknown or hidden plugin gives a not found error for the
     * plugin before the resource is looked up; includeContent decides whether the resource bytes
     * are fetched.
     */
    protected com.jalvibex.design.engine.api.plugin.PluginResource getPluginResourceFromRequest(String pluginId, String resourceName, boolean includeContent) {
        Plugin plugin = getPluginFromRequest(pluginId);

        PluginResourceQuery query = pluginService.createPluginResourceQuery()
                .pluginId(plugin.getId())
                .name(resourceName);

        if (includeContent) {
            query.includeContent();
        }

        com.jalvibex.design.engine.api.plugin.PluginResource resource = query.singleResult();
        // An unknown resource name raises FlowableObjectNotFoundException, which these endpoints
        // document as 404.
        if (resource == null) {
            throw new FlowableObjectNotFoundException("Plugin does not contain resource " + resourceName);
        }
        return resource;
    }

    protected Plugin getPluginFromRequest(String pluginId) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        return getPluginFromRequest(pluginId, scope);
    }

    protected Plugin getPluginFromRequest(String pluginId, DesignSecurityScope scope) {
        // Management access is checked before any lookup, so a caller without it learns nothing
        // about which ids exist.
        validatePluginManagementAccess(scope);

        Plugin plugin = pluginService.createPluginQuery()
                .id(pluginId)
                .singleResult();

        if (plugin == null) {
            throw new FlowableObjectNotFoundException("Plugin with id " + pluginId + " not found", Plugin.class);
        }

        // Global plugins skip the tenant comparison and are returned to every caller who passed
        // the access check.
        if (plugin.isGlobal()) {
            return plugin;
        }

        // Unless the caller is a super admin, another tenant's plugin is reported exactly like a
        // missing id; Objects.equals also counts two null tenant ids as a match.
        if (!Objects.equals(plugin.getTenantId(), scope.getTenantId()) && !scope.hasSuperAdminRights()) {
            throw new FlowableObjectNotFoundException("Plugin with id " + pluginId + " not found", Plugin.class);
        }

        return plugin;
    }
}
