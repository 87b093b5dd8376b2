/*
 * Handles a single tenant addressed by the id in the path: read, update and delete. Reading is
 * allowed for super admins and for users whose own tenant id matches the path, and it fails with
 * not-found when no tenant has that id. Update and delete first run the design license check, then
 * require super admin rights or the access-tenantManagement authority, and only then call the
 * management service. The updated tenant is returned through TenantMapper.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.Tenant;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Tenants")
@RestController
public class TenantResource {

    protected final DesignManagementService managementService;
    protected final DesignIdentityService identityService;
    protected final DesignIdentityQueryService identityQueryService;
    protected final LicenseCheckService licenseCheckService;
    protected final TenantMapper tenantMapper;

    public TenantResource(DesignManagementService managementService,
            DesignIdentityService identityService,
            DesignIdentityQueryService identityQueryService,
            LicenseCheckService licenseCheckService, TenantMapper tenantMapper) {
        this.managementService = managementService;
        this.identityService = identityService;
        this.identityQueryService = identityQueryService;
        this.licenseCheckService = licenseCheckService;
        this.tenantMapper = tenantMapper;
    }

    @ApiOperation(nickname = "getTenant", value = "Get Tenant", produces = "application/json")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to get the tenant.")
    })
    @GetMapping(value = "/tenants/{tenantId}", produces = "application/json")
    public TenantResponse getTenant(@ApiParam(name = "tenantId", value = "The id of the tenant") @PathVariable String tenantId) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // The tenant comparison ignores case, so a path "ACME" matches a scope tenant id "acme".
        // Super admins skip the comparison.
        if (!scope.hasSuperAdminRights() && !tenantId.equalsIgnoreCase(scope.getTenantId())) {
            throw new FlowableForbiddenException("No permission to access tenant info");
        }

        // Because the rights check comes first, a user from another tenant gets 403 even when the
        // tenant does not exist.
        Tenant tenant = managementService.createTenantQuery()
                .id(tenantId)
                .singleResult();
        // singleResult gives null when nothing matches, and that is turned into a not-found
        // exception for Tenant.
        if (tenant == null) {
            throw new FlowableObjectNotFoundException("Tenant with id " + tenantId + " not found", Tenant.class);
        }
        return tenantMapper.map(tenant);
    }

    @ApiOperation(nickname = "updateTenant", value = "Update Tenant", produces = "application/json")
    @ApiResponses({
            @ApiResponse(code = 201, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to update tenants.")
    })
    @PutMapping(value = "/tenants/{tenantId}", produces = "application/json")
    public TenantResponse updateTenant(
            @ApiParam(name = "tenantId", value = "The id of the tenant") @PathVariable String tenantId,
            @RequestBody TenantUpdateRequest request) {
        // The license check runs before the permission check, so its outcome comes first, whoever
        // the caller is.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Update rights do not depend on the caller's own tenant; the authority alone is enough.
        if (!(scope.hasSuperAdminRights() || scope.hasAuthority("access-tenantManagement"))) {
            throw new FlowableForbiddenException("No permission to update a tenant");
        }

        // Name and description are passed straight from the request body, and the saved Tenant is
        // what gets returned.
        Tenant tenant = managementService.createTenantUpdateBuilder(tenantId)
                .name(request.getName())
                .description(request.getDescription())
                .save();
        return tenantMapper.map(tenant);
    }

    @ApiOperation(value = "Delete tenant", nickname = "deleteTenant", produces = "application/json", code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to delete the tenant."),
            @ApiResponse(code = 404, message = "Indicates the tenant does not exist.")
    })
    @DeleteMapping(value = "/tenants/{tenantId}")
    @ResponseStatus(code = HttpStatus.NO_CONTENT)
    public void deleteTenant(@ApiParam(name = "tenantId", value = "The id of the tenant") @PathVariable String tenantId) {
        // Same order as update: license check first, then permission.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        if (!(scope.hasSuperAdminRights() || scope.hasAuthority("access-tenantManagement"))) {
            throw new FlowableForbiddenException("No permission to delete a tenant");
        }

        // Nothing is returned; the response status annotation makes a successful call answer 204.
        managementService.deleteTenant(tenantId);
    }

}
