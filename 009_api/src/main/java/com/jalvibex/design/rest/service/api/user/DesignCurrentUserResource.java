/*
 * Serves the REST endpoints for the authenticated user: reading the user, changing the password,
 * setting or clearing the default workspace, and creating, listing and deleting access tokens.
 * Reading the user goes through ordered providers until one yields a response, then through every
 * enhancer in order. Password and workspace calls take the user and tenant from the current
 * security scope. Token calls go through the access-token service and AccessTokenMapper. Token
 * creation runs a license check first and reports to the audit interceptor when one exists.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignAccessTokenBuilder;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenQuery;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.idm.DesignNewAccessToken;
import com.jalvibex.design.rest.service.api.DesignAuditInterceptor;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Current User")
@RestController
public class DesignCurrentUserResource {

    protected final DesignIdentityService identityService;
    protected final DesignCurrentUserAccessTokenResourceService currentUserAccessTokenResourceService;
    protected final AccessTokenMapper accessTokenMapper;
    protected final LicenseCheckService licenseCheckService;

    protected final List<DesignCurrentUserProvider> currentUserProviders;
    protected final List<DesignCurrentUserEnhancer> currentUserEnhancers;
    /**
     * Null when no DesignAuditInterceptor bean exists, which is why createAccessToken checks it
     * before use.
     */
    protected final DesignAuditInterceptor auditInterceptor;

    public DesignCurrentUserResource(DesignIdentityService identityService,
            DesignCurrentUserAccessTokenResourceService currentUserAccessTokenResourceService,
            AccessTokenMapper accessTokenMapper, LicenseCheckService licenseCheckService,
            ObjectProvider<DesignCurrentUserProvider> currentUserProviders,
            ObjectProvider<DesignCurrentUserEnhancer> currentUserEnhancers,
            ObjectProvider<DesignAuditInterceptor> auditInterceptorProvider) {
        this.identityService = identityService;
        this.currentUserAccessTokenResourceService = currentUserAccessTokenResourceService;
        this.accessTokenMapper = accessTokenMapper;
        this.licenseCheckService = licenseCheckService;
        this.currentUserProviders = currentUserProviders.orderedStream().collect(Collectors.toList());
        this.currentUserEnhancers = currentUserEnhancers.orderedStream().collect(Collectors.toList());
        this.auditInterceptor = auditInterceptorProvider.getIfAvailable();
    }

    @ApiOperation(nickname = "getCurrentUser", value = "Get current user", produces = MediaType.APPLICATION_JSON_VALUE)
    @GetMapping(value = "/current-user", produces = MediaType.APPLICATION_JSON_VALUE)
    public DesignCurrentUserResponse get(Principal principal) {
        DesignCurrentUserResponse currentUserResponse = null;
        // A provider that does not support the principal is skipped, and one that supports it but
        // returns null lets the search continue. For example, with providers A (unsupported) and B
        // (returns a user), B's response is used.
        for (DesignCurrentUserProvider provider : currentUserProviders) {
            if (provider.supports(principal)) {
                currentUserResponse = provider.getCurrentUser(principal);
            }
            
            if (currentUserResponse != null) {
                break;
            }
        }

        // Reached with a null response when the provider list is empty or no provider produced a
        // user.
        if (currentUserResponse == null) {
            throw new FlowableException("There was no provider that could resolve the currently authenticated user");
        }

        if (!currentUserEnhancers.isEmpty()) {
            // Enhancers mutate the same response object in turn, so a later one sees what earlier
            // ones added.
            for (DesignCurrentUserEnhancer enhancer : currentUserEnhancers) {
                enhancer.enhanceCurrentUser(currentUserResponse, principal);
            }
        }

        return currentUserResponse;
    }

    @ApiOperation(nickname = "changeCurrentUserPassword", value = "Change current user password", code = 204)
    @PutMapping("/current-user/change-password")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void changePassword(@RequestBody ChangeDesignUserPasswordRequest userPasswordRequest) {
        String password = userPasswordRequest.getPassword();
        String repeatPassword = userPasswordRequest.getRepeatPassword();
        // StringUtils.isEmpty rejects both null and empty strings; blank strings such as a single
        // space pass.
        if (StringUtils.isEmpty(password) || StringUtils.isEmpty(repeatPassword)) {
            throw new FlowableIllegalArgumentException("Password and repeat password are required");
        }

        if (!password.equals(repeatPassword)) {
            throw new FlowableIllegalArgumentException("Password and repeat password do not match");
        }

        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Only the new password is validated here; the original password goes to the identity
        // service as given.
        this.identityService.updateUserPassword(securityScope.getUserId(), userPasswordRequest.getOriginalPassword(), password);
    }

    @ApiOperation(nickname = "updateCurrentUserDefaultWorkspace", value = "Update the default workspace for the current user", code = 204)
    @PutMapping("/current-user/workspace")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateDefaultWorkspace(@RequestBody SetUserDefaultWorkspaceRequest workspaceRequest) {
        // The key is passed as received, including null; the user and tenant come from the
        // security scope, never from the request.
        String workspaceKey = workspaceRequest.getKey();
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        this.identityService.updateUserDefaultWorkspace(securityScope.getUserId(), securityScope.getTenantId(), workspaceKey);
    }

    @ApiOperation(nickname = "clearCurrentUserDefaultWorkspace", value = "Clear the default workspace for the current user", code = 204)
    @DeleteMapping("/current-user/workspace")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void clearDefaultWorkspace() {
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Clears the workspace for the caller's user within the caller's tenant.
        this.identityService.clearUserDefaultWorkspace(securityScope.getUserId(), securityScope.getTenantId());
    }

    @ApiOperation(nickname = "createAccessToken", value = "Create an access token for the current user", code = 201)
    @PostMapping("/current-user/access-tokens")
    @ResponseStatus(HttpStatus.CREATED)
    public CreateAccessTokenResponse createAccessToken(@RequestBody CreateAccessTokenRequest createAccessTokenRequest) {
        // Runs before any validation, so an unlicensed installation fails even on malformed
        // requests.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });
        
        String name = createAccessTokenRequest.getName();
        if (StringUtils.isEmpty(name)) {
            throw new FlowableIllegalArgumentException("Access token name has to be provided");
        }

        // Exactly one or neither of the two may be set; when neither is set, the builder gets no
        // validity call.
        if (createAccessTokenRequest.getValidFor() != null && createAccessTokenRequest.getValidUntil() != null) {
            throw new FlowableIllegalArgumentException("validFor and validUntil are mutually exclusive");
        }

        DesignAccessTokenBuilder tokenBuilder = currentUserAccessTokenResourceService.createAccessTokenBuilder()
                .name(name)
                .description(createAccessTokenRequest.getDescription());
        if (createAccessTokenRequest.getValidFor() != null) {
            tokenBuilder.validFor(createAccessTokenRequest.getValidFor());
        }

        if (createAccessTokenRequest.getValidUntil() != null) {
            tokenBuilder.validUntil(createAccessTokenRequest.getValidUntil());
        }

        // The new token's id, user and tenant feed the audit call; the response leaves out user
        // and tenant and carries the plain-text value.
        DesignNewAccessToken designNewAccessToken = tokenBuilder.create();
        if (auditInterceptor != null) {
            auditInterceptor.accessTokenCreated(designNewAccessToken.getId(), name, 
                    designNewAccessToken.getUserId(), designNewAccessToken.getTenantId());
        }
        
        return accessTokenMapper.mapNewToken(designNewAccessToken);
    }

    @ApiOperation(nickname = "queryAccessTokens", value = "Query the available tokens for the current user")
    @GetMapping("/current-user/access-tokens")
    public DataResponse<AccessTokenResponse> queryAccessTokens(@ModelAttribute AccessTokenQueryRequest request) {
        DesignAccessTokenQuery query = currentUserAccessTokenResourceService.createQuery();
        // Filters are copied before sorting and paging are resolved; a null-valued field adds no
        // restriction.
        accessTokenMapper.mapToQuery(query, request);

        // Default sort
        if (request.getSort() == null && request.getOrder() == null) {
            // Applies only when the client gave neither sort nor order. Together with the
            // creationTime default sort below, an unsorted request lists the newest tokens first.
            // A sort without an order leaves the order unset.
            request.setOrder("desc");
        }

        // Sort names are looked up in allowedAccessTokenSortProperties, creationTime is the
        // fallback sort, and results are converted with the list form of accessTokenMapper.map.
        return PaginateListUtil.paginateList(request, query, "creationTime", 
                AccessTokenQueryRequest.allowedAccessTokenSortProperties, accessTokenMapper::map);
    }

    @ApiOperation(nickname = "deleteAccessToken", value = "Delete the token for the current user", code = 204)
    @DeleteMapping("/current-user/access-tokens/{tokenId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteAccessToken(@PathVariable @ApiParam(name = "tokenId") String tokenId) {
        // Deletion is delegated by id alone; which tokens the caller may delete is decided by the
        // access-token service.
        currentUserAccessTokenResourceService.deleteAccessToken(tokenId);
    }

}
