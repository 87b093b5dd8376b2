/*
 * Manages the signed-in user's access tokens: it builds new tokens pre-bound to the caller,
 * queries the caller's tokens and deletes one of them. Each method reads the current user's
 * security scope when called and uses its user id and tenant id.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignAccessToken;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenBuilder;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenQuery;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.rest.service.api.DesignAuditInterceptor;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;

import java.util.Objects;

public class DesignIdentityCurrentUserAccessTokenResourceService implements DesignCurrentUserAccessTokenResourceService {
    
    protected final DesignIdentityService identityService;
    protected final DesignAuditInterceptor auditInterceptor;
    
    public DesignIdentityCurrentUserAccessTokenResourceService(DesignIdentityService identityService, DesignAuditInterceptor auditInterceptor) {
        this.identityService = identityService;
        this.auditInterceptor = auditInterceptor;
    }

    @Override
    public DesignAccessTokenBuilder createAccessTokenBuilder() {
        final DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Returns the builder with user and tenant taken from the scope; the caller finishes it.
        DesignAccessTokenBuilder tokenBuilder = identityService.createNewAccessTokenBuilder()
            .userId(scope.getUserId())
            .tenantId(scope.getTenantId());
        
        // Admins get the formComponentDeveloper feature without needing the
        // access-formComponentDeveloper authority; other users get it only with that authority.
        if (scope.hasAdminRights() || scope.hasAuthority("access-formComponentDeveloper")) {
            tokenBuilder.addAllowedFeature("formComponentDeveloper");
        }
        
        return tokenBuilder;
    }

    @Override
    public DesignAccessTokenQuery createQuery() {
        final DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Limits the query to the current user's own tokens within the user's tenant.
        DesignAccessTokenQuery query = identityService.createAccessTokenQuery()
                .userId(scope.getUserId());
        // A scope without a tenant leaves the tenant unfiltered, so only the user id restricts the
        // result.
        if (scope.getTenantId() != null) {
            query.tenantId(scope.getTenantId());
        }
        return query;
    }

    @Override
    public void deleteAccessToken(String tokenId) {
        final DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        
        final DesignAccessToken token = identityService.findAccessToken(tokenId);
        // A missing token, one owned by another user and one from another tenant all raise the
        // same not-found error, so the caller cannot tell them apart. Objects.equals treats two
        // null tenants as a match.
        if (token == null || !scope.getUserId().equals(token.getUserId())
                || !Objects.equals(scope.getTenantId(), token.getTenantId())) {
            throw new FlowableObjectNotFoundException("Token does not exist");
        }
        
        // The audit call is optional and runs before deletion, while the token's id and name can
        // still be read.
        if (auditInterceptor != null) {
            auditInterceptor.accessTokenDeleted(token.getId(), token.getName(), scope.getUserId(), scope.getTenantId());
        }
        identityService.deleteAccessToken(tokenId);
    }

}
