/*
 * Exposes the plugin-management REST endpoints for listing and installing plugins. Both endpoints
 * first resolve the caller's security scope and pass it through the shared access check. They then
 * build a query or an installer from the plugin service, narrow tenant visibility according to the
 * scope, and map engine plugins to responses with the injected mapper. Installation also runs a
 * license check first, checks that the upload is a non-empty zip, and streams it into the
 * installer.
 */
package com.jalvibex.design.rest.service.api.plugin;

import com.jalvibex.design.engine.api.plugin.PluginInstaller;
import com.jalvibex.design.engine.api.plugin.PluginQuery;
import com.jalvibex.design.engine.api.plugin.PluginService;
import com.jalvibex.design.engine.impl.plugin.PluginQueryProperty;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.util.ZipRestUtils;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = { "Plugin Management" })
@RestController
public class PluginCollectionResource extends BasePluginManagementResource {

    // Maps the sort names a client may pass to plugin query properties; paginateList looks the
    // request's sort up here, with version as the default.
    public static final Map<String, QueryProperty> allowedSortProperties = new HashMap<>();

    static {
        allowedSortProperties.put("id", PluginQueryProperty.ID);
        allowedSortProperties.put("key", PluginQueryProperty.KEY);
        allowedSortProperties.put("name", PluginQueryProperty.NAME);
        allowedSortProperties.put("version", PluginQueryProperty.VERSION);
    }

    protected final PluginService pluginService;
    protected final PluginMapper pluginMapper;
    protected final LicenseCheckService licenseCheckService;

    public PluginCollectionResource(PluginService pluginService,
                                    PluginMapper pluginMapper,
                                    LicenseCheckService licenseCheckService) {
        this.pluginService = pluginService;
        this.pluginMapper = pluginMapper;
        this.licenseCheckService = licenseCheckService;
    }

    @ApiOperation(
            value = "Query Plugins",
            nickname = "queryPlugins",
            produces = "application/json")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query plugins.")
    })
    @GetMapping(value = "/plugin-management/plugins", produces = "application/json")
    public DataResponse<PluginResponse> queryPlugins(@ModelAttribute PluginQueryRequest request) {
        // Access is checked before the query is built, so a caller without plugin-management
        // rights never reaches the service.
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        validatePluginManagementAccess(scope);
        PluginQuery query = pluginService.createPluginQuery();

        if (StringUtils.isNotEmpty(request.getSearchText())) {
            query.searchText(request.getSearchText());
        }

        if (request.isLatest()) {
            query.latest();
        }

        // Read once and reused, because global-only filtering and cross-tenant visibility are both
        // reserved to super admins.
        boolean hasSuperAdminRights = scope.hasSuperAdminRights();

        if (request.isOnlyGlobalPlugins()) {
            if (hasSuperAdminRights) {
                query.onlyGlobalPlugins();

            } else {
                throw new FlowableForbiddenException("Only super admin users are allowed to query for global plugins");
            }
        }

        // Needs no extra rights, unlike the global-only filter above.
        if (request.isOnlyTenantPlugins()) {
            query.onlyTenantPlugins();
        }

        // With no tenant requested, a super admin sees plugins of all tenants, while any other
        // caller is silently limited to its own tenant; an explicit tenant is accepted only from a
        // super admin, even if it equals the caller's own tenant.
        if (request.getVisibleToTenantId() == null) {
            if (!hasSuperAdminRights) {
                query.visibleToTenantId(scope.getTenantId());
            }
        } else {

            if (hasSuperAdminRights) {
                query.visibleToTenantId(request.getVisibleToTenantId());

            } else {
                throw new FlowableForbiddenException("Only super admin users are allowed to query by tenantId");
            }
        }

        // Pages and sorts the query from the request, converting each plugin through the mapper
        // into a response inside the data envelope.
        return PaginateListUtil.paginateList(request, query, "version", allowedSortProperties, pluginMapper::map);
    }

    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "The file that contains the contents for the plugin installation", required = true,
                    paramType = "form", type = "file"),
            @ApiImplicitParam(name = "tenantId",
                    value = "The id of the tenant in which the plugin should be installed. Only available for super admin users",
                    paramType = "form", type = "string"),
            @ApiImplicitParam(name = "global",
                    value = "Flag indicating whether the plugin should be installed as a global plugin. Only available for super admin users",
                    paramType = "form", type = "boolean"),
    })
    @ApiOperation(
            value = "Install Plugin",
            nickname = "installPlugin",
            produces = "application/json", code = 201)
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Indicates the plugin was created."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to create plugins.")
    })
    @PostMapping(value = "/plugin-management/plugins", consumes = "multipart/form-data", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public PluginResponse installPlugin(@ApiParam(hidden = true) @ModelAttribute InstallPluginRequest request) {
        // The license check runs before the access check and the file checks, so an unlicensed
        // installation fails before anything else is inspected.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        validatePluginManagementAccess(scope);

        MultipartFile pluginFile = request.getFile();
        // An absent part and an empty upload are both rejected as illegal arguments; only after
        // that is the content tested for zip format.
        if (pluginFile == null || pluginFile.isEmpty()) {
            throw new FlowableIllegalArgumentException("plugin file is missing from request");

        } else if (!ZipRestUtils.isZip(pluginFile)) {
            throw new FlowableIllegalArgumentException("Only allowed to install plugins using zip files");
        }

        // Tenant and global cannot both be set; this argument check runs before the rights checks,
        // so even a super admin gets an illegal-argument error for the combination.
        if (request.getTenantId() != null && request.isGlobal()) {
            throw new FlowableIllegalArgumentException("Cannot install plugin as tenant specific and global in the same time");
        }

        PluginInstaller installer = pluginService.createPluginInstaller();
        // Three cases: no tenant and not global installs into the caller's tenant; global without
        // a tenant requires super admin and leaves the installer without a tenant; an explicit
        // tenant, e.g. t2, requires super admin and installs into t2.
        if (request.getTenantId() == null) {
            if (!request.isGlobal()) {
                installer.tenantId(scope.getTenantId());

            } else {
                if (scope.hasSuperAdminRights()) {
                    // Global plugin, no tenant is set
                    // Do nothing

                } else {
                    throw new FlowableForbiddenException("Only super admin users are allowed to install global plugins");
                }
            }
        } else {
            if (scope.hasSuperAdminRights()) {
                installer.tenantId(request.getTenantId());
            } else {
                throw new FlowableForbiddenException("Only super admin users are allowed to install plugins across tenants");
            }
        }

        // Both streams are closed by try-with-resources, the zip stream before the underlying
        // upload stream; an IOException from opening or closing them is rethrown unchecked with
        // the cause kept.
        try (InputStream inputStream = pluginFile.getInputStream()) {
            try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                // The installer reads the entries directly from the zip stream, and the returned
                // plugin is mapped to the response sent with status 201.
                return pluginMapper.map(installer.install(zipInputStream));
            }

        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read plugin file", e);
        }
    }
}
