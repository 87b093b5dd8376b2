/*
 * Request body for the package unlock endpoint; it carries only the name of the unlock strategy.
 */
package com.jalvibex.design.rest.service.api.model.lock;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "The request for unlocking a package")
public class PackageUnlockRequest {

    @ApiModelProperty(value = "The unlock strategy. "
            + "The unlock strategy that should be applied. package means only unlock the package, allByCurrentUser means unlock all the child models locked by the current user, all means unlock all locked child models",
            allowableValues = "app,package,allByCurrentUser,all")
    protected String strategy = PackageUnlockStrategy.PACKAGE;

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }
}
