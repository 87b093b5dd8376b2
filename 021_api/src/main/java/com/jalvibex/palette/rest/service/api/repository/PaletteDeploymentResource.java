/*
 * Deletes a palette deployment through a single DELETE endpoint, using the management access check
 * inherited from BasePaletteManagementResource. The request passes a license check, then the
 * access check, then a lookup that throws not-found for an unknown id, then the optional
 * interceptor, then a refusal for the deployment named SpringAutoDeployment, and only after all of
 * these the repository delete.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDeployment;
import com.jalvibex.palette.rest.service.api.PaletteRestApiInterceptor;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller for managing a palette deployment.
 * 
 */

@RestController
@Api(tags = { "Palette Deployments" }, authorizations = { @Authorization(value = "basicAuth") })
public class PaletteDeploymentResource extends BasePaletteManagementResource {

	// All three dependencies are set once in the constructor; the interceptor may be null.
	protected final PaletteRepositoryService paletteRepositoryService;
	protected final PaletteRestApiInterceptor restApiInterceptor;
	protected final LicenseCheckService licenseCheckService;

	public PaletteDeploymentResource(PaletteRepositoryService paletteRepositoryService,
	        ObjectProvider<PaletteRestApiInterceptor> restApiInterceptor, LicenseCheckService licenseCheckService) {

		this.paletteRepositoryService = paletteRepositoryService;
		this.restApiInterceptor = restApiInterceptor.getIfAvailable();
		this.licenseCheckService = licenseCheckService;
	}

	@ApiOperation(value = "Delete Palette Deployment", tags = { "Palette Deployment" }, produces = "application/json")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Indicates the request was successful."),
	        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
	        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.") })
	@DeleteMapping(value = "/palette-repository/palette-deployments/{paletteDeploymentId}", produces = "application/json")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteModel(@ApiParam(name = "paletteDeploymentId", value = "The id of the palette deployment") @PathVariable String paletteDeploymentId) {
		// The license check runs before anything else, so an unlicensed call fails before any
		// access check or lookup.
		licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });
		DesignSecurityScope currentUserSecurityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
		// The access check comes before the lookup, so a caller without rights gets the forbidden
		// error whether or not the deployment exists.
		validatePaletteManagementAccess(currentUserSecurityScope);

		// A null from singleResult means the id matched nothing and is reported as not found.
		PaletteDeployment deployment = paletteRepositoryService.createDeploymentQuery().deploymentId(paletteDeploymentId).singleResult();
		if (deployment == null) {
			throw new FlowableObjectNotFoundException("Palette deployment not found " + paletteDeploymentId);
		}

		// The interceptor sees the deployment before the name check, so it is also called for
		// deployments that are then refused.
		if (restApiInterceptor != null) {
			restApiInterceptor.accessPaletteDeploymentById(deployment);
		}

		// The name comparison ignores letter case, and a null name does not match, so such
		// deployments go on to deletion.
		if ("SpringAutoDeployment".equalsIgnoreCase(deployment.getName())) {
			throw new FlowableIllegalArgumentException("Palette deployment not allowed to be deleted " + paletteDeploymentId);
		}
		// Reached only when the license, access, existence, interceptor and name checks have all
		// passed.
		paletteRepositoryService.deleteDeployment(paletteDeploymentId, true);
	}

}
