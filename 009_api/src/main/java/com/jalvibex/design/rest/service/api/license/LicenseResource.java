/*
 * Exposes the license over REST. A POST to /license stores an uploaded license file, and a GET
 * returns the current license details; both go through the injected LicenseCheckService. Each
 * handler first reads the caller's security scope and rejects anyone without super admin rights
 * with a forbidden exception, so other users never reach the service. Service failures are turned
 * into Flowable exceptions that the REST layer can map to error responses.
 */
package com.jalvibex.design.rest.service.api.license;

import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;
import com.jalvibex.license.LicenseResponse;
import com.jalvibex.license.exception.FlowableLicenseNotFoundException;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class LicenseResource {

    /**
     * Single service shared by both endpoints, set once through constructor injection.
     */
    private final LicenseCheckService licenseCheckService;

    public LicenseResource(LicenseCheckService licenseCheckService) {
        this.licenseCheckService = licenseCheckService;
    }

    @ApiImplicitParams(
            @ApiImplicitParam(name = "fileContent", value = "The file that contains the contents for the license", required = true, paramType = "form", type = "file")
    )
    @ApiOperation(
            nickname = "uploadLicense",
            value = "Upload license",
            tags = "License",
            notes = "The user has to have super admin rights."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates license has been uploaded."),
            @ApiResponse(code = 403, message = "Indicates the user has no super admin rights.")
    })
    @PostMapping("/license")
    public LicenseResponse handleLicenseUpload(@RequestParam("fileContent") MultipartFile file) {
        // The rights check runs before the uploaded file is touched, so a non-admin request fails
        // with 403 without the file being read.
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        if (!scope.hasSuperAdminRights()) {
            throw new FlowableForbiddenException("Only super admin users are allowed to upload a new license");
        }
        try {
            // The multipart upload is passed on as a Spring Resource, and the returned
            // LicenseResponse describes the license after the update.
            return this.licenseCheckService.updateLicenseWithResource(file.getResource());
        } catch (UnsupportedOperationException upe) {
            // This catch must stay ahead of the general Exception catch, or it would never be
            // reached. The store mode goes into the message so the caller sees which mode refused
            // the upload.
            throw new FlowableException("Uploading license not supported for current license store mode: " + licenseCheckService.getLicenseStoreMode());
        } catch (Exception e) {
            // Any other failure from the service, checked or unchecked, is wrapped with its cause
            // kept.
            throw new FlowableException("Error while storing license in database", e);
        }
    }

    @ApiOperation(
            nickname = "getLicense",
            value = "Get license",
            tags = "License",
            notes = "The user has to have super admin rights."
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Indicates license information has been shared."),
            @ApiResponse(code = 403, message = "Indicates the user has no super admin rights.")
    })
    @GetMapping("/license")
    public LicenseResponse getLicenseInfo() {
        // Same super admin gate as the upload endpoint.
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        if (!scope.hasSuperAdminRights()) {
            throw new FlowableForbiddenException("Only super admin users are allowed to get the license information");
        }
        try {
            return this.licenseCheckService.getLicenseInfo();
        } catch (FlowableLicenseNotFoundException ex) {
            // A missing license becomes an object-not-found exception for LicenseResponse, keeping
            // the original message and cause.
            throw new FlowableObjectNotFoundException("License not found: " + ex.getMessage(), LicenseResponse.class, ex);
        }
    }
}
