/*
 * Serves GET /groups as a paged, sortable group search limited by the caller's security scope.
 * queryGroups picks a tenant filter from the request and the caller's rights, then adds an
 * optional search text. It hands the query to PaginateListUtil, which runs it and converts each
 * page through mapToGroups into GroupResponse objects built by the inherited mapper.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.DesignGroupQuery;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.impl.idm.DesignGroupQueryProperty;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.query.Query;
import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DesignGroupCollectionResource extends BaseDesignGroupResource {
    
    /**
     * Whitelist of sort names a request may use, mapped to query properties; only key and name are
     * accepted, and key is also the default sort.
     */
    protected static final Map<String, QueryProperty> allowedGroupSortProperties = new HashMap<>();
    
    static {
        allowedGroupSortProperties.put("key", DesignGroupQueryProperty.KEY);
        allowedGroupSortProperties.put("name", DesignGroupQueryProperty.NAME);
    }
    
    protected final DesignIdentityQueryService identityQueryService;
    protected final DesignIdentityService identityService;
    
    /**
     * The query service comes through an ObjectProvider and is resolved once here, so the field is
     * null when no such bean exists.
     */
    public DesignGroupCollectionResource(ObjectProvider<DesignIdentityQueryService> identityQueryService, DesignIdentityService identityService) {
        this.identityQueryService = identityQueryService.getIfAvailable();
        this.identityService = identityService;
    }
    
    @ApiOperation(value = "Query Groups", tags = { "Groups" }, nickname = "queryGroups")
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful.")
    })
    @GetMapping(value = "/groups", produces = "application/json")
    public DataResponse<GroupResponse> queryGroups(
            @ModelAttribute GroupQueryRequest request
    ) {
        final DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        
        final DesignGroupQuery query = identityQueryService.createGroupQuery();
        
        // With no tenantId, a super admin searches every tenant while anyone else is pinned to
        // their own. An explicit tenantId is honoured only for super admins, so a regular user who
        // sends one is refused rather than silently narrowed.
        if (request.getTenantId() == null) {
            if (!scope.hasSuperAdminRights()) {
                query.tenatId(scope.getTenantId());
            }
        } else {
            if (!scope.hasSuperAdminRights()) {
                throw new FlowableForbiddenException("Only super admin users are allowed to query by tenantId");
            }
            
            query.tenatId(request.getTenantId());
        }
        
        String searchText = request.getSearchText();
        // Both null and empty search text skip the filter, so an empty searchText parameter
        // returns the same as no parameter.
        if (StringUtils.isNotEmpty(searchText)) {
            query.searchText(searchText);
        }
      
        // Paging, sorting with key as the default and result mapping all happen in
        // PaginateListUtil; a sort name outside allowedGroupSortProperties is dealt with there,
        // not here.
        return PaginateListUtil.paginateList(request, (Query) query, "key", allowedGroupSortProperties, this::mapToGroups);
    }
    
    /**
     * Keeps the query's order and produces exactly one response per group.
     */
    protected List<GroupResponse> mapToGroups(List<DesignGroup> groups) {
        List<GroupResponse> results = new ArrayList<>(groups.size());
        for (DesignGroup group : groups) {
            results.add(mapGroupToGroupResponse(group));
        }

        return results;
    }
}
