/*
 * Request parameters for listing workspaces: paging and sorting from PaginateRequest, plus
 * optional filters on search text, excluded keys, allowed package type and tenant id. Each filter
 * stays null when the client does not supply it, and this class only holds the values; applying
 * them happens wherever the request is consumed.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.PackageType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

import java.util.Collection;

import org.flowable.common.rest.api.PaginateRequest;

@ApiModel(description = "Request that is used for querying workspaces")
public class WorkspaceQueryRequest extends PaginateRequest {

    protected String searchText;
    /**
     * Keys to exclude from the result; null means nothing is excluded.
     */
    protected Collection<String> keyNotIn;
    /**
     * Package type the workspaces must allow; null leaves the type unrestricted.
     */
    protected PackageType allowedPackageType;
    /**
     * Documented as a filter for super admins, but nothing in this class restricts who may set it.
     */
    protected String tenantId;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam(value = "Only return workspaces matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public Collection<String> getKeyNotIn() {
        return keyNotIn;
    }

    @ApiParam(value = "Only return workspaces which do not have the given keys.")
    public void setKeyNotIn(Collection<String> keyNotIn) {
        this.keyNotIn = keyNotIn;
    }

    public PackageType getAllowedPackageType() {
        return allowedPackageType;
    }

    @ApiParam(value = "Only return workspaces with the given allowed package type.")
    public void setAllowedPackageType(PackageType allowedPackageType) {
        this.allowedPackageType = allowedPackageType;
    }

    public String getTenantId() {
        return tenantId;
    }

    @ApiParam(value = "Only return workspaces matching the given tenant id (for super admins).")
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
