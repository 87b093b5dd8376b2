/*
 * Request body for removing a model from a package; it adds two flags to the fields inherited from
 * ModelDeleteRequest.
 */
package com.jalvibex.design.rest.service.api.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ModelRemoveRequest", description = "Request for deleting a model in a package")
public class ModelRemoveRequest extends ModelDeleteRequest {

    /**
     * Being a primitive, it is false whenever the request omits it.
     */
    @ApiModelProperty("Delete the model. The deletion will fail if the model is used by other models.")
    protected boolean deleteModel;

    /**
     * Also false when absent. This class ties it to deleteModel in no way, so either flag can be
     * set alone.
     */
    @ApiModelProperty("Force delete the model. This will delete the model even if it is used linked by other models.")
    protected boolean forceDelete;

    public boolean isForceDelete() {
        return forceDelete;
    }

    public void setForceDelete(boolean forceDelete) {
        this.forceDelete = forceDelete;
    }

    public boolean isDeleteModel() {
        return deleteModel;
    }

    public void setDeleteModel(boolean deleteModel) {
        this.deleteModel = deleteModel;
    }
}
