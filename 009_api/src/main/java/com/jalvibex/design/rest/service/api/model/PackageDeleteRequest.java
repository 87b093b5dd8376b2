/*
 * Request for deleting a package. It adds undeploy options to the generic model delete request: a
 * boolean undeployApp, and an undeployConfiguration that, per its documentation, takes precedence
 * over the flag when set.
 */
package com.jalvibex.design.rest.service.api.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PackageDeleteRequest", description = "Request for deleting a package")
public class PackageDeleteRequest extends ModelDeleteRequest {

    /**
     * A primitive boolean, so an omitted field means false, and undeployApp never carries an
     * unknown state.
     */
    @ApiModelProperty("Whether to also undeploy the application being deleted")
    protected boolean undeployApp;

    @ApiModelProperty("The undeploy configuration that should be used. If this is set then the value of undeployApp is ignored")
    protected String undeployConfiguration;

    public boolean isUndeployApp() {
        return undeployApp;
    }

    public void setUndeployApp(boolean undeployApp) {
        this.undeployApp = undeployApp;
    }

    public String getUndeployConfiguration() {
        return undeployConfiguration;
    }

    public void setUndeployConfiguration(String undeployConfiguration) {
        this.undeployConfiguration = undeployConfiguration;
    }
}
