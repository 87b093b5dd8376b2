/*
 * Serves GET /groups/key/{groupKey}: it looks the group up by key inside the caller's tenant and
 * returns it through the inherited GroupResponse mapper, or fails with a not-found error.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.DesignGroupQuery;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DesignGroupResource extends BaseDesignGroupResource {
    
    protected final DesignIdentityQueryService identityQueryService;
    
    /**
     * Resolved once from the ObjectProvider; the field is null when no query service bean is
     * present.
     */
    public DesignGroupResource(ObjectProvider<DesignIdentityQueryService> identityQueryService) {
        this.identityQueryService = identityQueryService.getIfAvailable();
    }
    
    @ApiOperation(value = "Fetich a group by key", tags = { "Groups" }, nickname = "getGroupByKey")
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "Indicates the request was successful.")
    })
    @GetMapping(value = "/groups/key/{groupKey}", produces = "application/json")
    public GroupResponse getGroup(@PathVariable @ApiParam(name = "groupKey") String groupKey) {
        final DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        
        final DesignGroupQuery query = identityQueryService.createGroupQuery();
        // The tenant always comes from the caller's scope, so a key that exists only in another
        // tenant is reported as missing.
        final DesignGroup group = query.tenatId(scope.getTenantId()).key(groupKey).singleResult();
        
        // No match becomes FlowableObjectNotFoundException, whose message names the requested key.
        if (group == null) {
            throw new FlowableObjectNotFoundException("Group with key " + groupKey + " not found");
        }
        
        return mapGroupToGroupResponse(group);
    }
    

}
