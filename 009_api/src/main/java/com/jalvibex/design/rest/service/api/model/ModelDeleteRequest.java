/*
 * Request body for deleting a model, holding one primitive flag, so omitting it in the JSON is the
 * same as sending false.
 */
package com.jalvibex.design.rest.service.api.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ModelDeleteRequest", description = "Request for deleting a model in an app")
public class ModelDeleteRequest {

    @ApiModelProperty("Whether to also delete the models that are only referenced by the model being deleted.")
    protected boolean deleteChildModels;

    public boolean isDeleteChildModels() {
        return deleteChildModels;
    }

    public void setDeleteChildModels(boolean deleteChildModels) {
        this.deleteChildModels = deleteChildModels;
    }

}
