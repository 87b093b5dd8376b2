/*
 * Handles the tenant collection. GET /tenants lists tenants page by page, and POST /tenants
 * creates a tenant, optionally together with its first admin user. Listing limits the query to the
 * caller's own tenant unless they are super admin, then hands paging and sorting to
 * PaginateListUtil, with TenantMapper turning each Tenant into a TenantResponse. Creation runs in
 * a fixed order: license check, id check, permission check, admin-user validation, saving the
 * tenant, and only then saving the admin user, because the user needs the saved tenant's id.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.Tenant;
import com.jalvibex.design.engine.api.management.TenantQuery;
import com.jalvibex.design.engine.impl.management.TenantQueryProperty;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.HashMap;
import java.util.Map;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Tenants")
@RestController
public class TenantCollectionResource {

    /**
     * Whitelist of sort keys a request may name. Only "name" is accepted, and it maps to the
     * tenant query's name property.
     */
    private static final Map<String, QueryProperty> allowedTenantSortProperties = new HashMap<>();

    static {
        allowedTenantSortProperties.put("name", TenantQueryProperty.NAME);
    }

    protected final DesignManagementService managementService;
    protected final DesignIdentityService identityService;
    protected final DesignIdentityQueryService identityQueryService;
    protected final LicenseCheckService licenseCheckService;
    protected final TenantMapper tenantMapper;

    public TenantCollectionResource(DesignManagementService managementService,
            DesignIdentityService identityService,
            DesignIdentityQueryService identityQueryService,
            LicenseCheckService licenseCheckService, TenantMapper tenantMapper) {
        this.managementService = managementService;
        this.identityService = identityService;
        this.identityQueryService = identityQueryService;
        this.licenseCheckService = licenseCheckService;
        this.tenantMapper = tenantMapper;
    }

    @ApiOperation(nickname = "queryTenants", value = "Query Tenants", produces = "application/json")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to query tenants.")
    })
    @GetMapping(value = "/tenants", produces = "application/json")
    public DataResponse<TenantResponse> queryTenants(@ModelAttribute TenantQueryRequest request) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();

        final TenantQuery query = managementService.createTenantQuery();
        // Non-admins only ever see their own tenant, because the query is pinned to the scope's
        // tenant id.
        if (!scope.hasSuperAdminRights()) {
            query.id(scope.getTenantId());
        }

        // A null or empty search text leaves the query unfiltered.
        if (StringUtils.isNotEmpty(request.getSearchText())) {
            query.searchText(request.getSearchText());
        }

        // "name" is the default sort. The request's paging settings are applied to the query, and
        // each result is mapped to a TenantResponse.
        return PaginateListUtil.paginateList(request, query, "name", allowedTenantSortProperties, tenantMapper::map);
    }

    @ApiOperation(nickname = "createTenant", value = "Create Tenants", produces = "application/json")
    @ApiResponses({
            @ApiResponse(code = 201, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to create tenants.")
    })
    @PostMapping(value = "/tenants", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public TenantResponse createTenant(@RequestBody TenantCreateRequest request) {
        // The license check runs before anything else, so no validation or write happens before it
        // passes.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // A null or empty id is rejected before the permission check, so it gives a 400 even to
        // callers without rights.
        if (StringUtils.isEmpty(request.getId())) {
            throw new FlowableIllegalArgumentException("Id is required when creating a tenant");
        }

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Either super admin rights or the access-tenantManagement authority is enough.
        if (!(scope.hasSuperAdminRights() || scope.hasAuthority("access-tenantManagement"))) {
            throw new FlowableForbiddenException("No permission to create a tenant");
        }

        // An admin user is handled only when both its id and password are given. If either is
        // empty, the tenant is created alone and the other admin fields are ignored.
        if (StringUtils.isNotEmpty(request.getAdminUser()) && StringUtils.isNotEmpty(request.getAdminPassword())) {

            if (StringUtils.isEmpty(request.getAdminFirstName()) || StringUtils.isEmpty(request.getAdminLastName())
                    || StringUtils.isEmpty(request.getAdminDisplayName())
                    || StringUtils.isEmpty(request.getAdminEmail())) {

                throw new FlowableIllegalArgumentException("Admin user first name, last name, display name and email are required");
            }

            // A clash with an existing user id is caught before the tenant is saved, so a rejected
            // request leaves nothing behind.
            DesignUser existingUser = identityQueryService.createUserQuery().id(request.getAdminUser()).singleResult();
            if (existingUser != null) {
                throw new FlowableIllegalArgumentException("User already exists with the provided id: " + request.getAdminUser());
            }
        }

        // The saved Tenant supplies the id used for the admin user below. For example, a request
        // with id "acme" produces a tenant whose id is then set as the user's tenantId.
        Tenant tenant = managementService.createTenantBuilder(request.getId())
                .name(request.getName())
                .description(request.description)
                .save();

        // Same condition as the validation block, so a user is only created after the checks above
        // have run.
        if (StringUtils.isNotEmpty(request.getAdminUser()) && StringUtils.isNotEmpty(request.getAdminPassword())) {

            identityService.createNewUserBuilder(request.getAdminUser())
                    .tenantId(tenant.getId())
                    .firstName(request.getAdminFirstName())
                    .lastName(request.getAdminLastName())
                    .displayName(request.getAdminDisplayName())
                    .email(request.getAdminEmail())
                    .password(request.getAdminPassword())
                    .save();

            // The "admin" privilege is granted by user id, so this call has to come after the user
            // is saved.
            identityService.addUserPrivilege(request.getAdminUser(), "admin");
        }

        return tenantMapper.map(tenant);
    }

}
