/*
 * Request body for changing workspace permissions in one call, with the identity links to add and
 * the identity links to remove as two separate collections. The setters keep the collection
 * references they are given, without copying, merging or validating them. Either collection may
 * therefore be null or empty, and the same entry may appear in both.
 */
package com.jalvibex.design.rest.service.api.management;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

@ApiModel(value = "WorkspaceUpdatePermissionsRequest", description = "Request for updating the workspace permissions")
public class WorkspaceUpdatePermissionsRequest {

    @ApiModelProperty("The identity links that should be added to the workspace")
    protected Collection<RestIdentityLink> identityLinksToAdd;

    @ApiModelProperty("The identity links that should be removed from the workspace")
    protected Collection<RestIdentityLink> identityLinksToRemove;

    public Collection<RestIdentityLink> getIdentityLinksToAdd() {
        return identityLinksToAdd;
    }

    public void setIdentityLinksToAdd(Collection<RestIdentityLink> identityLinksToAdd) {
        this.identityLinksToAdd = identityLinksToAdd;
    }

    public Collection<RestIdentityLink> getIdentityLinksToRemove() {
        return identityLinksToRemove;
    }

    public void setIdentityLinksToRemove(Collection<RestIdentityLink> identityLinksToRemove) {
        this.identityLinksToRemove = identityLinksToRemove;
    }

}
