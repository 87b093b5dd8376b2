/*
 * Serves a model's preview image over HTTP on two routes, one reaching the model through a package
 * and one reaching it directly in a workspace. Both public handlers resolve the model through the
 * inherited lookups and then pass it to the shared getModelThumbnail helper. The helper prefers a
 * stored PNG, falls back to the model's SVG text, and otherwise answers 404. Each image response
 * is tagged with the model's last-updated instant as ETag and marked private. It gets a seven-day
 * max-age only when the caller's lastUpdated matches the model's current timestamp.
 */
package com.jalvibex.design.rest.service.api.model.thumbnail;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModelThumbnailResource extends BaseModelResource {
    
    /**
     * String form is needed because annotation attributes such as produces require compile-time
     * constants; the MediaType below carries the same type for the response header.
     */
    private static final String IMAGE_SVG_VALUE = "image/svg+xml";
    private static final MediaType IMAGE_SVG = new MediaType("image", "svg+xml");
    /**
     * Applied only when the request's lastUpdated matches the model, so a URL carrying an outdated
     * timestamp gets no max-age.
     */
    private static final Duration THUMBNAIL_MAX_CACHE_AGE = Duration.ofDays(7);
    
    public ModelThumbnailResource(WorkspaceResourceService workspaceResourceService,
            WorkspacePermissionService workspacePermissionService, ModelService modelService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
    }
    
    @ApiOperation(nickname = "getModelThumbnailInPackage", value = "Get Model Thumbnail in Package", produces = IMAGE_SVG_VALUE + ", image/png", tags = { "Packages", "Models" }, response = Object.class)
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/thumbnail", produces = {IMAGE_SVG_VALUE, MediaType.IMAGE_PNG_VALUE})
    public ResponseEntity<?> getModelThumbnailInPackage(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
        @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
        @RequestParam(required = false) @ApiParam(name = "lastUpdated", value = "The last updated time of the model. Used for getting a cached value of the thumbnail",
            type = "string", format = "date-time") Instant lastUpdated) {
        // Uses the same two flags as the workspace-level route below, so both routes resolve the
        // model the same way before the shared helper runs.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey, true, false);
        return getModelThumbnail(model, lastUpdated);
    }
    
    /**
     * Shared by both routes; returns 200 with the image body, or 404 with no body when the model
     * has neither a PNG thumbnail nor an SVG.
     */
    protected ResponseEntity<?> getModelThumbnail(Model model, Instant lastUpdated) {
        
        ByteArrayResource resource;
        MediaType contentType;
        
        // PNG bytes take precedence: a model holding both a thumbnail and an SVG is served as PNG.
        if (model.getThumbnail() != null) {
            resource = new ByteArrayResource(model.getThumbnail());
            contentType = MediaType.IMAGE_PNG;
            
        } else if (model.getModelSvg() != null) {
            // The SVG is held as text, so it is encoded as UTF-8 to form the response body.
            resource = new ByteArrayResource(model.getModelSvg().getBytes(StandardCharsets.UTF_8));
            contentType = IMAGE_SVG;
            
        } else {
            return ResponseEntity.notFound().build();
        }
        
        CacheControl cacheControl;
        // Exact instant equality is required, so a lastUpdated that is absent or differs by even
        // one millisecond yields no max-age. This check and the ETag below both call toInstant on
        // the model's last-updated value, so a model that has an image is expected to carry one.
        if (lastUpdated != null && lastUpdated.equals(model.getLastUpdated().toInstant())) {
            // Model hasn't changed since creation of the thumbnail
            cacheControl = CacheControl.maxAge(THUMBNAIL_MAX_CACHE_AGE);
            
        } else {
            // No cache hit or model changed since thumbnail
            cacheControl = CacheControl.empty();
        }
        
        // The ETag is the ISO-8601 text of the last-updated instant, so it changes whenever the
        // model gets a new timestamp. cachePrivate is added in both the max-age and the empty
        // case, so shared caches are told not to store the image.
        return ResponseEntity.status(HttpStatus.OK)
                .eTag(model.getLastUpdated().toInstant().toString())
                .contentType(contentType)
                .cacheControl(cacheControl.cachePrivate())
                .body(resource);
    }
    
    @ApiOperation(nickname = "getModelThumbnailInWorkspace", value = "Get Model Thumbnail in Workspace", produces = IMAGE_SVG_VALUE + ", image/png", tags = { "Models" }, response = Object.class)
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/models/{modelType}/{modelKey}/thumbnail", produces = {IMAGE_SVG_VALUE, MediaType.IMAGE_PNG_VALUE})
    public ResponseEntity<?> getModelThumbnail(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
        @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
        @RequestParam(required = false) @ApiParam(name = "lastUpdated", value = "The last updated time of the model. Used for getting a cached value of the thumbnail") Instant lastUpdated) {
        // Workspace-level counterpart to the package route; it reaches the same helper, so format
        // choice and caching behave identically.
        Model model = getModelInWorkspace(workspaceKey, modelType, modelKey, true, false);
        return getModelThumbnail(model, lastUpdated);
    }
}
