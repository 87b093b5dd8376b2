/*
 * Exposes REST endpoints under /model-tags that list, create, rename and delete tags through the
 * engine model service. Every endpoint first reads the caller's security scope. Listing pins the
 * query to the caller's tenant, while the write endpoints require tag-management rights before
 * they resolve the target tenant or tag. Lookups by id go through getModelTag, which hides tags of
 * other tenants behind a not-found error unless the caller is a super admin. The injected mapper
 * turns engine tags into responses.
 */
package com.jalvibex.design.rest.service.api.model.tags;

import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelTagQuery;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.runtime.ModelTaqQueryProperty;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = { "Model Tags" })
@RestController
public class ModelTagResource {

    // Whitelist of sort keys a client may pass to the list endpoint, mapped to engine query
    // properties. Only name is registered, and it is also the default sort key passed to the
    // paginator.
    private static final Map<String, QueryProperty> allowedModelTagSortProperties = new HashMap<>();

    static {
        allowedModelTagSortProperties.put("name", ModelTaqQueryProperty.NAME);
    }

    protected final ModelService modelService;
    protected final ModelTagMapper modelTagMapper;

    public ModelTagResource(ModelService modelService, ModelTagMapper modelTagMapper) {
        this.modelService = modelService;
        this.modelTagMapper = modelTagMapper;
    }

    @ApiOperation(value = "Query model tags", nickname = "queryModelTags", produces = "application/json")
    @ApiResponses(value = {
                    @ApiResponse(code = 200, message = "Indicates the request was successful."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid.")}
            )
    @GetMapping(value = "/model-tags", produces = "application/json")
    public DataResponse<ModelTagResponse> queryModelTags(@ModelAttribute ModelTagQueryRequest request) {
        // The tenant filter is set from the caller's scope before the mapper runs. Because the
        // mapper ignores tenantId, request parameters cannot widen the query to other tenants.
        DesignSecurityScope currentUserSecurityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        ModelTagQuery modelTagQuery = modelService.createModelTagQuery()
                .tenantId(currentUserSecurityScope.getTenantId());

        modelTagMapper.populateQuery(modelTagQuery, request);
        // Applies the request's paging and sort fields, runs the query and converts each resulting
        // tag with the mapper.
        return PaginateListUtil.paginateList(request, modelTagQuery, "name",
                allowedModelTagSortProperties, modelTagMapper::map);
    }

    @ApiOperation(value = "Create Model Tag", nickname = "createModelTag", produces = "application/json", code = 201)
    @ApiResponses(value = {
                    @ApiResponse(code = 201, message = "Indicates the tag was created."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have rights to create a tag.")}
            )
    @PostMapping(value = "/model-tags", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public ModelTagResponse createModelTag(@RequestBody ModelTagCreateRequest request) {
        DesignSecurityScope currentUserSecurityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Access is checked before the body is validated, so a caller without rights gets 403 even
        // when the name is missing.
        validateTagManagementAccess(currentUserSecurityScope);

        // isEmpty rejects null and the empty string but accepts whitespace, so a name of a single
        // space passes.
        if (StringUtils.isEmpty(request.getName())) {
            throw new FlowableIllegalArgumentException("name has to be provided");
        }

        // With no tenant in the body the tag goes to the caller's own tenant, and an explicit
        // tenant is accepted only from super admins. For example, a plain admin of tenant t1 who
        // sends tenantId t1 is refused with 403, because any non-null value leads to the
        // super-admin check.
        final String tagTenant;
        if (request.getTenantId() == null) {
            tagTenant = currentUserSecurityScope.getTenantId();
        } else if (currentUserSecurityScope.hasSuperAdminRights()) {
            tagTenant = request.getTenantId();
        } else {
            throw new FlowableForbiddenException("Only super admin users are allowed to create tags cross tenants");
        }

        ModelTag modelTag = modelService.createModelTag(request.getName(), tagTenant);
        return modelTagMapper.map(modelTag);
    }

    @ApiOperation(value = "Update Model Tag", nickname = "updateModelTag", code = 204, produces = "application/json")
    @ApiResponses(value = {
                    @ApiResponse(code = 200, message = "Indicates the tag was updated."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have rights to update the tag.")}
            )
    @PutMapping(value = "/model-tags/{modelTagId}", produces = "application/json")
    public ModelTagResponse updateModelTag(@PathVariable String modelTagId, @RequestBody ModelTagUpdateRequest request) {
        DesignSecurityScope currentUserSecurityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        validateTagManagementAccess(currentUserSecurityScope);

        if (StringUtils.isEmpty(request.getName())) {
            throw new FlowableIllegalArgumentException("name has to be provided");
        }

        // The lookup runs after validation, and a tag in another tenant gives 404 rather than 403.
        ModelTag originalModelTag = getModelTag(modelTagId, currentUserSecurityScope);
        modelService.setModelTagName(originalModelTag.getId(), request.getName());

        // The response is built from the tag read before the rename and then given the new name,
        // so no second read is made. Its id and tenant come from that earlier read.
        ModelTagResponse modelTagResponse = modelTagMapper.map(originalModelTag);
        modelTagResponse.setName(request.getName());

        return modelTagResponse;
    }

    @ApiOperation(value = "Delete Model Tag", nickname = "deleteModelTag", code = 204)
    @ApiResponses(value = {
                    @ApiResponse(code = 204, message = "Indicates the tag was deleted."),
                    @ApiResponse(code = 400, message = "Indicates the request was invalid."),
                    @ApiResponse(code = 403, message = "Indicates the user does not have rights to delete a tag.")}
            )
    @DeleteMapping("/model-tags/{modelTagId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteModelTag(@PathVariable String modelTagId) {
        DesignSecurityScope currentUserSecurityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        validateTagManagementAccess(currentUserSecurityScope);

        // Resolving through getModelTag makes a missing or other-tenant tag fail with 404 before
        // the service is asked to delete anything.
        ModelTag modelTag = getModelTag(modelTagId, currentUserSecurityScope);
        modelService.deleteModelTag(modelTag.getId());
    }

    // Loads a tag by id and applies tenant visibility for the caller. Not found and wrong tenant
    // both raise the same not-found error.
    protected ModelTag getModelTag(String modelTagId, DesignSecurityScope currentUserSecurityScope) {
        ModelTag originalModelTag = modelService.createModelTagQuery().id(modelTagId).singleResult();
        if (originalModelTag == null) {
            throw new FlowableObjectNotFoundException("Model tag does not exist");
        }

        // Super admins skip the tenant comparison and can reach tags of any tenant.
        if (currentUserSecurityScope.hasSuperAdminRights()) {
            return originalModelTag;
        }

        // Objects.equals treats two null tenants as equal, so a caller without a tenant can reach
        // tags that have none. A mismatch gives the same answer as an id that does not exist.
        if (!Objects.equals(currentUserSecurityScope.getTenantId(), originalModelTag.getTenantId())) {
            throw new FlowableObjectNotFoundException("Model tag does not exist");
        }

        return originalModelTag;
    }

    // Passes for admins or for callers holding the access-tagManagement authority, and anyone else
    // gets 403.
    protected void validateTagManagementAccess(DesignSecurityScope currentUserSecurityScope) {
        if (!(currentUserSecurityScope.hasAdminRights() || currentUserSecurityScope.hasAuthority("access-tagManagement"))) {
            throw new FlowableForbiddenException("No access to tag management");
        }
    }

}
