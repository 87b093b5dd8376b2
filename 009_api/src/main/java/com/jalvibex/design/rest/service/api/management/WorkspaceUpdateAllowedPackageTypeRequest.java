/*
 * Request body holding the single package type a workspace should allow after an update. The field
 * is marked required in the API model, but this bean itself accepts and returns null unchanged.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.PackageType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request that is used for updating workspace allowed package type")
public class WorkspaceUpdateAllowedPackageTypeRequest {

    @ApiModelProperty(value = "The new allowed package type of the workspace", required = true)
    protected PackageType allowedPackageType;

    public PackageType getAllowedPackageType() {
        return allowedPackageType;
    }

    public void setAllowedPackageType(PackageType allowedPackageType) {
        this.allowedPackageType = allowedPackageType;
    }

}
