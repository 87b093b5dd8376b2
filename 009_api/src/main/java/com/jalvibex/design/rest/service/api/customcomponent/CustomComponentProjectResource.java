/*
 * Serves REST endpoints that read, update, upload, install and delete custom component projects,
 * and that serve single files from a project's bundles. Each endpoint finds the project by key
 * through the inherited lookup and returns it through the shared mapper. The update, upload,
 * install and delete endpoints first run the DESIGN license check and then the developer access
 * check. An upload stores resources under a hash sent by the client and moves the project and its
 * components to bundle_uploaded. An install removes the resources of the previous installed hash,
 * marks the project and its components installed under a new hash, and copies the source resources
 * to that hash.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentBundleBuilder;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectUpdateBuilder;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentService;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Api(tags = { "Custom Component Projects" })
@RestController
public class CustomComponentProjectResource extends BaseCustomComponentResource {

    // Also the type returned for any file extension that determineMediaType does not know.
    protected static final MediaType MEDIA_TYPE_JAVASCRIPT = new MediaType("text", "javascript");
    protected static final MediaType MEDIA_TYPE_CSS = new MediaType("text", "css");

    protected final LicenseCheckService licenseCheckService;

    // Created here, not injected. The mapper has no fields, so this one instance serves every
    // request.
    protected CustomComponentProjectMapper customComponentProjectMapper = new CustomComponentProjectMapper();

    // The service goes to the base class, and the endpoints below reach it as
    // customComponentService.
    public CustomComponentProjectResource(CustomComponentService customComponentService, LicenseCheckService licenseCheckService) {
        super(customComponentService);
        this.licenseCheckService = licenseCheckService;
    }

    @ApiOperation(nickname = "getCustomComponentProject", value = "Get Custom Component Project", produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Indicates the request was successful."), @ApiResponse(code = 400, message = "Indicates the request was invalid.") })
    @GetMapping(value = "/custom-component-projects/{projectKey}", produces = "application/json")
    public CustomComponentProjectResponse getCustomComponentProject(@ApiParam(name = "projectKey", value = "The key of the custom component project") @PathVariable String projectKey) {
        // Access is checked before the key is looked up, so a caller without rights is turned away
        // before any project lookup.
        verifyFormComponentDeveloperAccess();

        CustomComponentProject project = getCustomComponentProjectByKey(projectKey);
        return customComponentProjectMapper.map(project);
    }

    // No license check runs here. The developer access check runs only when the requested hash is
    // not the installed one, so files of the installed bundle are served without it.
    @ApiOperation(nickname = "getCustomComponentProjectBundleFile", value = "Get Custom Component Project bundle file", produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Indicates the request was successful."), @ApiResponse(code = 400, message = "Indicates the request was invalid.") })
    @GetMapping(value = {
        "/custom-component-projects/{projectKey}/bundles/{bundleHash}/{bundleFilename}" 
    })
    public ResponseEntity<byte[]> getCustomComponentProjectBundleFilename(@ApiParam(name = "projectKey", value = "The key of the custom component project") @PathVariable String projectKey,
            @ApiParam(name = "bundleHash", value = "The bundle hash") @PathVariable String bundleHash,
            @ApiParam(name = "bundleFilename", value = "The filename in the bundle of the custom project") @PathVariable String bundleFilename) {
        
        CustomComponentProject project = getCustomComponentProjectByKey(projectKey);

        // Only the uploaded or the installed bundle hash can be requested
        if (!bundleHash.equalsIgnoreCase(project.getUploadedBundleHash()) && !bundleHash.equalsIgnoreCase(project.getInstalledBundleHash())) {
        	// Hashes are compared without regard to case. With uploaded hash "abc" and installed
        	// hash "def", a request for "ABC" gets through, while "xyz" is rejected here.
        	throw new FlowableException("Invalid bundle hash provided " + bundleHash);
        }
        
        // A hash that equals both stored hashes counts as installed and skips the check. Only a
        // hash that matches just the uploaded one is verified.
        if (!bundleHash.equalsIgnoreCase(project.getInstalledBundleHash())) {
        	// In case of the uploaded bundle, verify access
        	verifyFormComponentDeveloperAccess();
        }

        // The whole file is read into a byte array before the response is built.
        // Try-with-resources closes the stream on success and on error.
        try (InputStream inputStream = customComponentService.getCustomComponentResourceAsStream(project.getId(), bundleHash, bundleFilename)) {
            byte[] bundleFile = IOUtils.toByteArray(inputStream);
            // The content type comes from the filename suffix. Content-Disposition marks the body
            // as an attachment and carries the filename encoded as UTF-8.
            return ResponseEntity.ok()
                    .contentType(determineMediaType(bundleFilename))
                    .header("Content-Disposition", ContentDisposition.attachment().filename(bundleFilename, StandardCharsets.UTF_8).build().toString())
                    .body(bundleFile);
        } catch (IOException e) {
            // Wraps an IOException from reading or closing the stream, keeps the original as the
            // cause, and puts the filename in the message.
            throw new FlowableException("Error getting bundle file " + bundleFilename, e);
        }
    }

    // Passes only name, app key, workspace key and description to the update builder, taken from
    // the request body as sent, including null values. State and both bundle hashes are not
    // touched.
    @ApiOperation(nickname = "updateCustomComponentProject", value = "Update Custom Component Project", produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Indicates the request was successful."), @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to update the custom component project.") })
    @PutMapping(value = "/custom-component-projects/{projectKey}", produces = "application/json")
    public CustomComponentProjectResponse updateCustomComponent(@ApiParam(name = "projectKey", value = "The key of the custom component project") @PathVariable String projectKey,
            @RequestBody CustomProjectUpdateRequest customProjectUpdateRequest) {
        
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });
        verifyFormComponentDeveloperAccess();

        CustomComponentProject project = getCustomComponentProjectByKey(projectKey);

        CustomComponentProjectUpdateBuilder customComponentProjectUpdateBuilder = customComponentService.createCustomComponentProjectUpdateBuilder(project.getId())
                .name(customProjectUpdateRequest.getName())
                .appKey(customProjectUpdateRequest.getAppKey())
                .workspaceKey(customProjectUpdateRequest.getWorkspaceKey())
                .description(customProjectUpdateRequest.getDescription());
        
        // The project returned by update() replaces the one looked up, so the response shows the
        // stored result.
        project = customComponentProjectUpdateBuilder.update();
        return customComponentProjectMapper.map(project);
    }

    // Matches by suffix only and with case, so "logo.PNG" falls through to the last branch. Any
    // other or missing extension, such as "readme.txt", is served as text/javascript. Both ".jpg"
    // and ".jpeg" map to image/jpeg.
    protected MediaType determineMediaType(String filename) {
        if (filename.endsWith(".js")) {
            return MEDIA_TYPE_JAVASCRIPT;

        } else if (filename.endsWith(".css")) {
            return MEDIA_TYPE_CSS;

        } else if (filename.endsWith(".html")) {
            return MediaType.TEXT_HTML;

        } else if (filename.endsWith(".json")) {
            return MediaType.APPLICATION_JSON;

        } else if (filename.endsWith(".xml")) {
            return MediaType.APPLICATION_XML;

        } else if (filename.endsWith(".png")) {
            return MediaType.IMAGE_PNG;

        } else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
            return MediaType.IMAGE_JPEG;

        } else if (filename.endsWith(".gif")) {
            return MediaType.IMAGE_GIF;

        } else {
            return MEDIA_TYPE_JAVASCRIPT;
        }
    }

    // Needs a multipart request with at least one file part and a non-empty bundleHash request
    // parameter. Each part is stored under its form field name as returned by
    // MultipartFile.getName(), not under the client's filename. Answers 201 with the updated
    // project.
    @ApiOperation(nickname = "uploadCustomComponentProjectBundle", value = "Upload Custom Component Project Bundle", produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 201, message = "Indicates the request was successful."), @ApiResponse(code = 400, message = "Indicates the request was invalid.") })
    @PostMapping(value = "/custom-component-projects/{projectKey}/bundle", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public CustomComponentProjectResponse uploadCustomComponentProjectBundle(@ApiParam(name = "projectKey", value = "The key of the custom project") @PathVariable String projectKey, HttpServletRequest request) {
        
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });
        verifyFormComponentDeveloperAccess();

        // The pattern variable multipartRequest is only in scope once this check passes. A request
        // that is not multipart is rejected before the project lookup.
        if (!(request instanceof MultipartHttpServletRequest multipartRequest)) {
            throw new FlowableException("Only multi part request are supported");
        }

        CustomComponentProject project = getCustomComponentProjectByKey(projectKey);

        // The file map keys files by part name, so it holds at most one file per name. A null or
        // empty map leads to the "No bundle file provided" branch at the end.
        if (multipartRequest.getFileMap() != null && !multipartRequest.getFileMap().isEmpty()) {

            Collection<MultipartFile> files = multipartRequest.getFileMap().values();
            // The hash is taken from a request parameter, not computed from the uploaded bytes, so
            // the client chooses the hash the resources are stored under.
            String bundleHash = request.getParameter("bundleHash");
            
            // isEmpty treats both null and a zero-length value as missing, so this throws before
            // the builder is created.
            if(StringUtils.isEmpty(bundleHash)) {
                throw new FlowableException("A bundleHash parameter is required");
            }

            CustomComponentBundleBuilder customComponentBundleBuilder = customComponentService.createCustomComponentBundleBuilder()
                    .projectId(project.getId())
                    .bundleHash(bundleHash);
            
            // Every part is read fully into memory and added to the builder. build() is only
            // called after all parts were read, so a read error on any part throws before build()
            // runs.
            for (MultipartFile file : files) {
                try (InputStream inputStream = file.getInputStream()) {
                    byte[] bundleBytes = IOUtils.toByteArray(inputStream);
                    customComponentBundleBuilder.addBundleResource(file.getName(), bundleBytes);
                } catch (IOException e) {
                   throw new FlowableException("Error handling input stream for project bundle " + projectKey);
                }
            }

            // Runs before the project update, so the project gets the new uploaded hash only after
            // its resources were handed to the service.
            customComponentBundleBuilder.build();

            // Update the project with the new bundle hash. An installed project keeps its state,
            // otherwise the state is set to bundle_uploaded.
            CustomComponentProjectUpdateBuilder projectUpdateBuilder = customComponentService.createCustomComponentProjectUpdateBuilder(project.getId())
                    .uploadedBundleHash(bundleHash);
            // The constant comes first, so a null state counts as not installed and becomes
            // bundle_uploaded. For example, "initialized" becomes "bundle_uploaded", while
            // "installed" stays as it is but still gets the new uploaded hash.
            if (!"installed".equals(project.getState())) {
                projectUpdateBuilder.state("bundle_uploaded");
            }
            // Replaces the looked-up project, so the later id use and the mapped response show the
            // new hash and state.
            project = projectUpdateBuilder.update();

            // Set all custom components of this project that are not installed to bundle_uploaded
            List<CustomComponent> customComponents = customComponentService.createCustomComponentQuery()
                    .projectId(project.getId())
                    .list();
            // Each component with any state other than "installed", including null, gets its own
            // update call. Five such components mean five separate updates.
            for (CustomComponent customComponent : customComponents) {
                if (!"installed".equals(customComponent.getState())) {
                    customComponentService.createCustomComponentUpdateBuilder(customComponent.getId())
                        .state("bundle_uploaded")
                        .update();
                }
            }

            // The returned response carries the new uploadedBundleHash. installedBundleHash is
            // unchanged by an upload.
            return customComponentProjectMapper.map(project);
        } else {
            // Reached when the multipart request has no file parts.
            throw new FlowableException("No bundle file provided");
        }
    }

    // The path bundleHash names the source bundle. The required newBundleHash query parameter is
    // the hash the install is recorded under. The source hash is compared only with the installed
    // hash, never with the uploaded one.
    @ApiOperation(nickname = "installCustomComponentProjectBundle", value = "Install Custom Component Project Bundle", produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 201, message = "Indicates the request was successful."), @ApiResponse(code = 400, message = "Indicates the request was invalid.") })
    @PostMapping(value = "/custom-component-projects/{projectKey}/bundles/{bundleHash}/install", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public CustomComponentProjectResponse installCustomComponentProjectBundle(@ApiParam(name = "projectKey", value = "The key of the custom project") @PathVariable String projectKey,
            @ApiParam(name = "bundleHash", value = "The bundle hash") @PathVariable String bundleHash,
            @RequestParam(name = "newBundleHash", required = true) String newBundleHash) {
        
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });
        verifyFormComponentDeveloperAccess();

        // Example: installed hash "h1", path hash "h2" and new hash "h3". The resources of h1 are
        // deleted, the project records h3 as installed, and h2's resources are copied to h3. If
        // the path hash equals h1 (ignoring case), nothing is deleted. The copy runs last, after
        // the project and its components already record the new state.
        CustomComponentProject project = getCustomComponentProjectByKey(projectKey);

        // The bundle resources of the previously installed bundle hash are obsolete and get deleted
        if (StringUtils.isNotEmpty(project.getInstalledBundleHash()) && !project.getInstalledBundleHash().equalsIgnoreCase(bundleHash)) {
            // Runs only when an earlier install left a hash other than the source bundle hash.
            // isNotEmpty skips both null and empty values.
            customComponentService.deleteBundleResourcesForBundleHash(project.getId(), project.getInstalledBundleHash());
        }

        // Mark the project as installed
        project = customComponentService.createCustomComponentProjectUpdateBuilder(project.getId())
                .state("installed")
                .installedBundleHash(newBundleHash)
                .update();

        // Mark all custom components that are not in the initialized state as installed
        List<CustomComponent> customComponents = customComponentService.createCustomComponentQuery()
                .projectId(project.getId())
                .list();

        // Components in "initialized" keep their state. Every other state, including
        // "bundle_uploaded" and null, becomes "installed", with one update per component.
        for (CustomComponent customComponent : customComponents) {
            if (!"initialized".equals(customComponent.getState())) {
                customComponentService.createCustomComponentUpdateBuilder(customComponent.getId())
                    .state("installed")
                    .update();
            }
        }

        // Copy the bundle resources to the new bundle hash so the installed bundle can be found
        customComponentService.copyBundleResourcesWithNewBundleHash(project.getId(), bundleHash, newBundleHash);

        // The mapped project comes from the update, so its installedBundleHash is newBundleHash
        // and its uploadedBundleHash is unchanged.
        return customComponentProjectMapper.map(project);
    }

    // Runs the license and access checks, turns the key into the project id, and deletes by that
    // id. Answers 204 with no body.
    @ApiOperation(nickname = "deleteCustomComponentProject", value = "Delete Custom Component Project", produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Indicates the request was successful."), @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.") })
    @DeleteMapping(value = "/custom-component-projects/{projectKey}", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteModel(@ApiParam(name = "projectKey", value = "The key of the custom project") @PathVariable String projectKey) {
        
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });
        verifyFormComponentDeveloperAccess();

        CustomComponentProject project = getCustomComponentProjectByKey(projectKey);
        
        customComponentService.deleteCustomComponentProject(project.getId());
    }
}
