/*
 * Serves the user collection endpoints of the REST API: a paged, tenant-scoped user listing and
 * the creation of a single user with optional admin or form component developer privileges. Both
 * endpoints first read the caller's security scope and use it to decide which tenant the query or
 * the new user belongs to. Listing builds a user query, narrows it by tenant and search text, and
 * hands it to the shared pagination helper together with the sort whitelist and the mapper below.
 * Creation checks the license, then access, input, privilege and tenant rights, then rejects
 * duplicates before saving through the builder and adding the stored privilege.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.DesignUserBuilder;
import com.jalvibex.design.engine.api.idm.DesignUserQuery;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.idm.DesignUserQueryProperty;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

@RestController
public class DesignUserCollectionResource extends BaseDesignUserResource {

    /**
     * Whitelist of request sort keys mapped to query properties, passed to the pagination helper;
     * "id" is also the default sort key used in queryUsers. Only these four keys are listed, so
     * adding a sortable column means adding an entry here.
     */
    protected static final Map<String, QueryProperty> allowedUserSortProperties = new HashMap<>();
    
    static {
        allowedUserSortProperties.put("id", DesignUserQueryProperty.ID);
        allowedUserSortProperties.put("firstName", DesignUserQueryProperty.FIRST_NAME);
        allowedUserSortProperties.put("lastName", DesignUserQueryProperty.LAST_NAME);
        allowedUserSortProperties.put("displayName", DesignUserQueryProperty.DISPLAY_NAME);
    }

    protected final DesignIdentityQueryService identityQueryService;
    protected final DesignIdentityService identityService;
    protected final LicenseCheckService licenseCheckService;

    public DesignUserCollectionResource(DesignIdentityQueryService identityQueryService, DesignIdentityService identityService, LicenseCheckService licenseCheckService) {
        this.identityQueryService = identityQueryService;
        this.identityService = identityService;
        this.licenseCheckService = licenseCheckService;
    }

    /**
     * Returns one page of users the caller may see. Without a tenantId, a super admin gets users
     * from every tenant and anyone else only their own tenant; with a tenantId, only a super admin
     * may filter by it.
     */
    @ApiOperation(value = "Query Users", nickname = "queryUsers", tags = { "Users" })
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful.")
            })
    @GetMapping(value = "/users", produces = "application/json")
    public DataResponse<UserResponse> queryUsers(@ModelAttribute UserQueryRequest request) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();

        DesignUserQuery query = identityQueryService.createUserQuery();

        // The request tenant decides the branch. For example, a super admin sending no tenantId
        // adds no tenant filter at all, while a plain user sending tenantId "megacorp" is rejected
        // with a forbidden error before any query runs.
        if (request.getTenantId() == null) {
            if (!scope.hasSuperAdminRights()) {
                // Non super admins can only query users of their own tenant
                query.tenantId(scope.getTenantId());
            }
        } else {
            if (scope.hasSuperAdminRights()) {
                query.tenantId(request.getTenantId());
            } else {
                throw new FlowableForbiddenException("Only super admin users are allowed to query by tenantId");
            }
        }
        
        String searchText = request.getSearchText();
        // Null and "" both leave the query without a text filter, so an empty search returns the
        // full tenant-scoped list.
        if (StringUtils.isNotEmpty(searchText)) {
            query.searchText(searchText);
        }

        // The helper applies paging and sorting from the request to the query, falling back to
        // "id", and converts each fetched page with mapUsers.
        return PaginateListUtil.paginateList(request, query, "id", allowedUserSortProperties, this::mapUsers);
    }

    /**
     * Creates a user and returns it with 201. The order of checks matters: license, then the
     * inherited management-access check, then a required id, then privilege rights, then the
     * tenant, and only then the duplicate lookup and the save.
     */
    @ApiOperation(value = "Create User", nickname = "createUser", tags = { "Users" }, code = 201)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 201, message = "Indicates the user was created."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have the rights to create a user.")
            })
    @PostMapping(value = "/users", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public UserResponse createUser(@RequestBody CreateUserRequest request) {
        // Runs before any security or input check, so an unlicensed installation refuses creation
        // whatever the request holds.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        validateUserManagementAccess(scope);

        String userId = request.getId();
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId has to be provided");
        }

        // Only callers with admin rights may hand out either privilege; a non-admin caller with
        // both flags false can still create a plain user.
        if (request.isAdmin() && !scope.hasAdminRights()) {
            throw new FlowableForbiddenException("Non admin users are not allowed to create admin users");
        }

        if (request.isFormComponentDeveloper() && !scope.hasAdminRights()) {
            throw new FlowableForbiddenException("Non admin users are not allowed to create form component developer users");
        }

        // The new user goes into the caller's tenant unless the request names one. Naming a tenant
        // needs super admin rights or the access-tenantManagement authority, in which case the
        // request value replaces the caller's tenant.
        String scopeTenantId = scope.getTenantId();
        if (request.getTenantId() != null) {
            if (scope.hasSuperAdminRights() || scope.hasAuthority("access-tenantManagement")) {
                scopeTenantId = request.getTenantId();
            } else {
                throw new FlowableForbiddenException("No permission to create user in different tenant");
            }
        }

        // The duplicate lookup is limited to the target tenant, so an id already used in another
        // tenant does not cause a conflict here.
        DesignUser designUser = identityQueryService.createUserQuery()
                .id(userId)
                .tenantId(scopeTenantId)
                .singleResult();

        if (designUser != null) {
            throw new FlowableConflictException("User with id " + userId + " already exist");
        }

        DesignUserBuilder userBuilder = identityService.createNewUserBuilder(userId).
                firstName(request.getFirstName())
                .lastName(request.getLastName())
                .email(request.getEmail())
                .password(request.getPassword())
                .tenantId(scopeTenantId);

        // An empty display name is not passed to the builder, so the display name stays unset
        // rather than being set to "".
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(request.getDisplayName())) {
            userBuilder.displayName(request.getDisplayName());
        }

        DesignUser user = userBuilder.save();
        
        // The privilege set is only what goes into the response. For an admin request, only
        // "admin" is stored, while the returned set lists both "admin" and
        // "formComponentDeveloper"; the admin flag takes precedence over the form component
        // developer flag.
        Collection<String> privileges;
        if (request.isAdmin()) {
            privileges = Set.of(
                    "admin",
                    "formComponentDeveloper"
            );
            identityService.addUserPrivilege(user.getId(), "admin");
        } else if (request.isFormComponentDeveloper()) {
            privileges = Set.of(
                    "formComponentDeveloper"
            );
            identityService.addUserPrivilege(user.getId(), "formComponentDeveloper");
        } else {
            privileges = Collections.emptySet();
        }

        return mapUserToUserResponse(user, privileges);
    }

    /**
     * Maps each user of a page with the single-argument mapper, so no privileges are looked up per
     * row; the list is presized to the page size.
     */
    protected List<UserResponse> mapUsers(List<DesignUser> users) {
        List<UserResponse> results = new ArrayList<>(users.size());
        for (DesignUser user : users) {
            results.add(mapUserToUserResponse(user));
        }
        return results;
    }
}
