/*
 * Request body for deleting a model in a workspace: the inherited delete options plus a
 * forceDelete flag, false by default, that the delete endpoint can read.
 */
package com.jalvibex.design.rest.service.api.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "DeleteModelInWorkspaceRequest", description = "Request for deleting a model in a workspace")
public class DeleteModelInWorkspaceRequest extends ModelDeleteRequest {

    @ApiModelProperty("Whether to delete the model even if it is being used by other models.")
    protected boolean forceDelete;

    public boolean isForceDelete() {
        return forceDelete;
    }

    public void setForceDelete(boolean forceDelete) {
        this.forceDelete = forceDelete;
    }
    
}
