/*
 * Serves single-user endpoints: base name information, detailed read, update, delete, and listing
 * and deleting the user's access tokens. Apart from the name lookup, every endpoint reads the
 * caller's security scope, applies the inherited management-access check and resolves the target
 * with getDesignUser, so unknown or out-of-tenant users give a not-found error. Update and delete
 * also require the license check first. Privileges are read as a mutable set through
 * getUserPrivileges so updateUser can add and remove entries to mirror what it stores. Token
 * deletion notifies an optional audit interceptor before the token is removed.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignAccessToken;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenQuery;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.DesignUserUpdateBuilder;
import com.jalvibex.design.rest.service.api.DesignAuditInterceptor;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "Users", value = "Resource for exposing the users that have access to Design.")
public class DesignUserResource extends BaseDesignUserResource {

    protected final DesignIdentityQueryService identityQueryService;
    protected final DesignIdentityService identityService;
    protected final AccessTokenMapper accessTokenMapper;
    protected final LicenseCheckService licenseCheckService;
    /**
     * Name-information providers, kept in the order given by the object provider; getUserName asks
     * them in this order.
     */
    protected final Collection<DesignUserBaseInformationProvider> userBaseInformationProviders;
    /**
     * Null when no interceptor bean exists; deleteAccessToken checks for that before calling it.
     */
    protected final DesignAuditInterceptor auditInterceptor;

    public DesignUserResource(DesignIdentityQueryService identityQueryService, DesignIdentityService identityService, AccessTokenMapper accessTokenMapper,
            LicenseCheckService licenseCheckService, ObjectProvider<DesignUserBaseInformationProvider> userBaseInformationProviders, ObjectProvider<DesignAuditInterceptor> auditInterceptorProvider) {
        this.identityQueryService = identityQueryService;
        this.identityService = identityService;
        this.accessTokenMapper = accessTokenMapper;
        this.licenseCheckService = licenseCheckService;
        // orderedStream sorts the available beans by Spring's order rules, with lower values
        // first, so the first provider that knows a user wins. If no provider bean exists, the
        // list is empty.
        this.userBaseInformationProviders = userBaseInformationProviders.orderedStream().collect(Collectors.toList());
        // getIfAvailable yields null rather than failing when no such bean is defined.
        this.auditInterceptor = auditInterceptorProvider.getIfAvailable();
    }

    /**
     * Returns the first non-null answer from the providers, in their order. It has no scope or
     * access check, and if every provider returns null, or none exist, it reports not found.
     */
    @ApiOperation(value = "Get a single user name information", nickname = "getUserName", tags = { "Users" })
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the user exists and is returned."),
                    @ApiResponse(code = 404, message = "Indicates the requested user does not exist.")
            })
    @GetMapping(value = "/users/{userId}/name", produces = "application/json")
    public UserBaseInformationResponse getUserName(@PathVariable @ApiParam(name = "userId") String userId) {
        for (DesignUserBaseInformationProvider provider : userBaseInformationProviders) {
            UserBaseInformationResponse userBaseInformation = provider.getUserBaseInformation(userId);
            if (userBaseInformation != null) {
                return userBaseInformation;
            }
        }
        
        throw new FlowableObjectNotFoundException("Could not find a user with id " + userId);
    }

    @ApiOperation(value = "Get a user", nickname = "getUser", tags = { "Users" })
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the user exists and is returned."),
                    @ApiResponse(code = 403, message = "Indicates that the user does not have right to get detailed user information."),
                    @ApiResponse(code = 404, message = "Indicates the requested user does not exist.")
            })
    @GetMapping(value = "/users/{userId}", produces = "application/json")
    public UserResponse getUser(@PathVariable @ApiParam(name = "userId") String userId) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();

        validateUserManagementAccess(scope);

        // Resolved after the access check, so a caller without management access is refused before
        // any lookup can reveal whether the user exists.
        DesignUser designUser = getDesignUser(userId, scope);

        // The privileges come from the user's own id with no groups passed, so privileges held
        // through groups are not looked up here.
        return mapUserToUserResponse(designUser, getUserPrivileges(designUser.getId()));
    }

    /**
     * Partially updates a user: profile fields are changed only when non-empty, and each privilege
     * flag is tri-state, where null leaves it alone, true grants and false revokes.
     */
    @ApiOperation(value = "Update a user", nickname = "updateUser", tags = { "Users" })
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the user exists and is returned."),
                    @ApiResponse(code = 404, message = "Indicates the requested user does not exist.")
            })
    @PutMapping(value = "/users/{userId}", produces = "application/json")
    public UserResponse updateUser(@PathVariable @ApiParam(name = "userId") String userId, @RequestBody UpdateUserRequest request) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();

        validateUserManagementAccess(scope);

        DesignUser designUser = getDesignUser(userId, scope);

        // A non-null flag counts as a change attempt even if it matches the current state, so a
        // non-admin sending admin=false is still refused.
        if (request.getAdmin() != null && !scope.hasAdminRights()) {
            throw new FlowableForbiddenException("Non admin users are not allowed to change the admin privileges for a user");
        }

        if (request.getFormComponentDeveloper() != null && !scope.hasAdminRights()) {
            throw new FlowableForbiddenException("Non admin users are not allowed to change the form component developer privileges for a user");
        }

        DesignUserUpdateBuilder updateUserBuilder = identityService.createUpdateUserBuilder(designUser.getId());

        // Empty or null values are skipped, so a field cannot be cleared to "" through this
        // endpoint; it keeps its stored value.
        if (StringUtils.isNotEmpty(request.getFirstName())) {
            updateUserBuilder.firstName(request.getFirstName());
        }

        if (StringUtils.isNotEmpty(request.getLastName())) {
            updateUserBuilder.lastName(request.getLastName());
        }

        if (StringUtils.isNotEmpty(request.getDisplayName())) {
            updateUserBuilder.displayName(request.getDisplayName());
        }

        if (StringUtils.isNotEmpty(request.getEmail())) {
            updateUserBuilder.email(request.getEmail());
        }

        // The profile is saved before any privilege is changed, so a later privilege failure
        // leaves the profile update in place.
        DesignUser updatedUser = updateUserBuilder.save();

        // A fresh mutable copy; the branches below edit it so the response reflects the stored
        // privileges without a second read.
        Collection<String> userPrivileges = getUserPrivileges(designUser.getId());
        if (request.getAdmin() != null) {
            // Either "admin" or "access-admin" counts as admin. For example, with stored
            // {"access-admin"}: admin=true changes nothing, admin=false deletes both privileges,
            // and only a user holding neither gets "admin" added on admin=true.
            if (userPrivileges.contains("admin") || userPrivileges.contains("access-admin")) {

                if (!request.getAdmin()) {
                    identityService.deleteUserPrivilege(designUser.getId(), "admin");
                    identityService.deleteUserPrivilege(designUser.getId(), "access-admin");
                    userPrivileges.remove("admin");
                    userPrivileges.remove("access-admin");
                }

            } else if (request.getAdmin()) {
                identityService.addUserPrivilege(designUser.getId(), "admin");
                userPrivileges.add("admin");
            }
        }

        // Same tri-state rule as the admin flag, but with one privilege name; the unboxing below
        // is reached only after the null check.
        if (request.getFormComponentDeveloper() != null) {

            if (userPrivileges.contains("formComponentDeveloper")) {

                if (!request.getFormComponentDeveloper()) {
                    identityService.deleteUserPrivilege(designUser.getId(), "formComponentDeveloper");
                    userPrivileges.remove("formComponentDeveloper");
                }

            } else if (request.getFormComponentDeveloper()) {
                identityService.addUserPrivilege(designUser.getId(), "formComponentDeveloper");
                userPrivileges.add("formComponentDeveloper");
            }
        }

        // The response combines the saved profile with the privilege set as edited above.
        return mapUserToUserResponse(updatedUser, userPrivileges);
    }

    @ApiOperation(value = "Delete a user", nickname = "deleteUser", tags = { "Users" }, code = 204)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 204, message = "Indicates the user was deleted."),
                    @ApiResponse(code = 403, message = "Indicates that the user does not have right to delete users."),
                    @ApiResponse(code = 404, message = "Indicates the requested user does not exist.")
            })
    @DeleteMapping(value = "/users/{userId}", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteUser(@PathVariable @ApiParam(name = "userId") String userId) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();

        validateUserManagementAccess(scope);

        // The lookup turns an unknown or out-of-tenant id into not found before the delete is
        // attempted.
        DesignUser designUser = getDesignUser(userId, scope);
        identityService.deleteUser(designUser.getId());
    }

    @ApiOperation(value = "Query user access tokens", nickname = "queryUserAccessTokens", tags = { "Users" })
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 403, message = "Indicates that the user does not have right to get the user access tokens."),
                    @ApiResponse(code = 404, message = "Indicates the requested user does not exist.")
            })
    @GetMapping(value = "/users/{userId}/access-tokens", produces = "application/json")
    public DataResponse<AccessTokenResponse> queryUserAccessTokens(@PathVariable @ApiParam(name = "userId") String userId, @ModelAttribute AccessTokenQueryRequest request) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();

        validateUserManagementAccess(scope);

        DesignUser designUser = getDesignUser(userId, scope);

        // The query is bound to the resolved user's id, so the request's own filters can narrow it
        // but cannot reach another user's tokens.
        DesignAccessTokenQuery query = identityService.createAccessTokenQuery().userId(designUser.getId());
        accessTokenMapper.mapToQuery(query, request);

        // With neither sort nor order given, the order becomes descending; with the default key
        // "creationTime" that lists the newest tokens first. An explicit sort or order on its own
        // is left as sent.
        if (request.getSort() == null && request.getOrder() == null) {
            request.setOrder("desc");
        }

        return PaginateListUtil.paginateList(request, query, "creationTime", AccessTokenQueryRequest.allowedAccessTokenSortProperties, accessTokenMapper::map);
    }

    @ApiOperation(value = "Delete the token for the user", code = 204, nickname = "deleteUserAccessToken")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 204, message = "Indicates the user token was deleted."),
                    @ApiResponse(code = 403, message = "Indicates that the user does not have right to get the user access tokens."),
                    @ApiResponse(code = 404, message = "Indicates the requested user does not exist.")
            }
    )
    @DeleteMapping("/users/{userId}/access-tokens/{tokenId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteAccessToken(@PathVariable @ApiParam(name = "userId") String userId, @PathVariable @ApiParam(name = "tokenId") String tokenId) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();

        validateUserManagementAccess(scope);

        DesignUser designUser = getDesignUser(userId, scope);

        DesignAccessToken token = identityService.findAccessToken(tokenId);
        // A missing token and a token owned by another user both give the same not-found error, so
        // this endpoint never deletes a token through a different user's path.
        if (token == null || !designUser.getId().equals(token.getUserId())) {
            throw new FlowableObjectNotFoundException("Token does not exist");
        }

        // The audit entry records the caller's user id and tenant, not the token owner's, and is
        // written before the deletion runs.
        if (auditInterceptor != null) {
            auditInterceptor.accessTokenDeleted(token.getId(), token.getName(), scope.getUserId(), scope.getTenantId());
        }

        identityService.deleteAccessToken(tokenId);
    }

    /**
     * Looks in the caller's tenant first. If nothing is found and the caller is a super admin or
     * has access-tenantManagement, it retries without a tenant filter; otherwise, or if the retry
     * finds nothing either, it throws not found. Callers without those rights cannot reach users
     * of other tenants.
     */
    protected DesignUser getDesignUser(String userId, DesignSecurityScope scope) {
        DesignUser designUser = identityQueryService.createUserQuery()
                .id(userId)
                .tenantId(scope.getTenantId())
                .singleResult();

        if (designUser == null) {
            if (scope.hasSuperAdminRights() || scope.hasAuthority("access-tenantManagement")) {
                designUser = identityQueryService.createUserQuery().id(userId).singleResult();
            }

            if (designUser == null) {
                throw new FlowableObjectNotFoundException("User with id " + userId + " does not exist", DesignUser.class);
            }
        }

        return designUser;
    }

    /**
     * Copies into a LinkedHashSet so the result can be changed by updateUser and keeps the order
     * of the fetched privileges; duplicates collapse into one entry.
     */
    protected Collection<String> getUserPrivileges(String userId) {
            return new LinkedHashSet<>(identityService.findPrivilegesForUserIdOrGroups(userId, Collections.emptySet()));
    }

    /**
     * Treats either "admin" or "access-admin" as admin rights, the same test updateUser uses,
     * checking only the user's own privileges with no groups.
     */
    protected boolean hasUserAdminPrivileges(String userId) {
        Collection<String> privileges = identityService.findPrivilegesForUserIdOrGroups(userId, Collections.emptySet());
        return privileges.contains("admin") || privileges.contains("access-admin");
    }
}
