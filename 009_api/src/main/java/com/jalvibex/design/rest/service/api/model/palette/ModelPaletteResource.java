/*
 * Serves HTTP GET endpoints under a workspace path that return palette data. Three kinds of data
 * come back: the palette categories of the workspace's tenant, the palette definitions for a
 * package's category and a model type, and, for one model, its palette JSON, its translations and
 * the files behind its palette elements' presentations. Each handler first resolves the workspace,
 * package or model through the helpers inherited from BaseModelResource. It then hands the work to
 * the palette repository service or to ModelPaletteResourceService. The presentation endpoint
 * wraps the returned resource in a response with a one-day public cache header, an attachment
 * disposition and a media type chosen by toMediaType. The category order table is filled once in
 * the static block and only read afterwards.
 */
package com.jalvibex.design.rest.service.api.model.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.rest.service.api.repository.PaletteDefinitionCategoryResponse;
import com.jalvibex.palette.rest.service.api.repository.PaletteDefinitionResponse;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for the palettes of {@link Model}s.
 * 
 */
@RestController
public class ModelPaletteResource extends BaseModelResource {

    /**
     * String form of the SVG type, used in the produces attribute of the presentation mapping,
     * because annotation values must be compile-time constants; IMAGE_SVG holds the same type as a
     * MediaType object for the response's Content-Type.
     */
    private static final String IMAGE_SVG_VALUE = "image/svg+xml";
    private static final MediaType IMAGE_SVG = new MediaType("image", "svg+xml");
    /**
     * Max-age sent with every presentation that is found; together with cachePublic it lets
     * browsers and shared caches reuse an icon for a day without asking again.
     */
    private static final Duration PALETTE_PRESENTATION_MAX_CACHE_AGE = Duration.ofDays(1);
    /**
     * Rank of the known category keys, where a lower rank sorts first; the map is written only in
     * the static block below and read by the comparator.
     */
    private static final Map<String, Integer> PALETTE_CATEGORIES_ORDER = new HashMap<>();
    private static final Comparator<String> PALETTE_CATEGORIES_COMPARATOR;

    static {
        PALETTE_CATEGORIES_ORDER.put("core", 100);
        PALETTE_CATEGORIES_ORDER.put("work", 0);
        PALETTE_CATEGORIES_ORDER.put("engage", 200);

        // Categories are compared by rank, and any key not in the table gets 1000, so it sorts
        // after all known ones; for example engage, custom, work, core becomes work (0), core
        // (100), engage (200), custom (1000). Stream.sorted is stable on a list stream, so unknown
        // categories keep the order the repository returned.
        PALETTE_CATEGORIES_COMPARATOR = Comparator.comparing(v -> PALETTE_CATEGORIES_ORDER.getOrDefault(v, 1000));
    }

    /**
     * Delegate for the model-level palette operations: palette JSON, translations and presentation
     * files.
     */
    protected final ModelPaletteResourceService workspaceResourcePaletteService;
    protected final PaletteRepositoryService paletteRepositoryService;

    /**
     * The first three dependencies are handed to the base class, which uses them for the
     * workspace, package and model lookups; the last two are kept here.
     */
    public ModelPaletteResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
        ModelService modelService, ModelPaletteResourceService workspaceResourcePaletteService, PaletteRepositoryService paletteRepositoryService) {
        super(workspaceResourceService, workspacePermissionService, modelService);

        this.workspaceResourcePaletteService = workspaceResourcePaletteService;
        this.paletteRepositoryService = paletteRepositoryService;
    }

    @ApiOperation(value = "Get palette categories for a new app", nickname = "getPaletteCategoriesForNewApp",
        tags = { "Apps" },
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to app.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/palette-categories", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<PaletteDefinitionCategoryResponse> getPaletteCategoriesForNewApp(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey
    ) {
        // The workspace is resolved first because its tenant id scopes which palette categories
        // the repository returns.
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // Each category string is ordered by PALETTE_CATEGORIES_COMPARATOR before being wrapped,
        // so clients receive the fixed work, core, engage order followed by any other categories.
        return paletteRepositoryService.getPaletteDefinitionCategories(workspace.getTenantId()).stream()
            .sorted(PALETTE_CATEGORIES_COMPARATOR)
            .map(PaletteDefinitionCategoryResponse::new)
            .collect(Collectors.toList());
    }

    @ApiOperation(value = "Get a list of palette definitions that are available for the passed app model and model type", nickname = "getPaletteDefinitionsForAppAndModelType",
            tags = { "Models", "Palette" },
            produces = MediaType.APPLICATION_JSON_VALUE,
            response = Object.class
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/palette-definitions", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<PaletteDefinitionResponse> getPaletteDefinitionsForPackageAndModelType(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
        @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType
    ) {
        // The package model supplies both the palette definition category and the tenant id used
        // for the query below, so the requested model type alone does not decide which definitions
        // appear.
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey);
        
        // The model type is passed as its enum constant name, so the repository matches on that
        // exact string within the package's category and tenant.
        List<PaletteDefinition> paletteDefinitions = paletteRepositoryService.getPaletteDefinitionsForCategory(packageModel.getPaletteDefinitionCategory(), 
            modelType.name(), packageModel.getTenantId());
        // Each definition is wrapped one to one in a response object, keeping the repository's
        // order.
        return paletteDefinitions.stream().map(PaletteDefinitionResponse::new).collect(Collectors.toList());
    }

    @ApiOperation(value = "Get the palette for the model", nickname = "getModelPalette",
            tags = { "Models", "Palette" },
            produces = MediaType.APPLICATION_JSON_VALUE,
            response = Object.class
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/palette", produces = MediaType.APPLICATION_JSON_VALUE)
    public JsonNode getModelPalette(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey
    ) {
        // Uses this class's five-argument overload, which passes false for both trailing flags of
        // the inherited lookup.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey);
        // The service throws FlowableObjectNotFoundException rather than returning null when the
        // model has no palette JSON.
        return workspaceResourcePaletteService.getPaletteModelJson(model);
    }

    @ApiOperation(value = "Get presentations (the svg view, the icon, etc.) for a palette related to a model", nickname = "getModelPalettePresentation",
            tags = { "Models", "Palette" },
            produces = MediaType.APPLICATION_JSON_VALUE,
            response = Object.class
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/palette/presentation/{presentationId}/{presentationType}",
            produces = { IMAGE_SVG_VALUE, MediaType.IMAGE_PNG_VALUE, MediaType.TEXT_PLAIN_VALUE })
    public ResponseEntity<?> getModelPalettePresentation(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @ApiParam(name = "presentationId", value = "The presentationId, which is part of the palette element for which the icon needs to be returned") @PathVariable String presentationId,
            @ApiParam(name = "presentationType", value = "Defines which type of icon gets returned. Icon is a png, the other returns svg", allowableValues = "icon,bigIcon") @PathVariable String presentationType
    ) {
        // The model is resolved before the presentation lookup, so a bad workspace, package or
        // model key fails before any palette work is done.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey);
        // Returns null when nothing matches, and throws FlowableIllegalArgumentException when
        // presentationType is not icon, bigIcon or base64Icon (case ignored).
        Resource resource = workspaceResourcePaletteService.getPaletteElementPresentation(model, presentationId, presentationType);
        
        // A null resource and a resource that does not exist both end in the 404 below.
        if (resource != null && resource.exists()) {
            ContentDisposition.Builder attachmentBuilder = ContentDisposition.attachment();
            String filename = resource.getFilename();
            // The filename is added only when present; resources without one, such as the
            // ByteArrayResource built for base64 icons, get a bare attachment disposition.
            if (StringUtils.isNotEmpty(filename)) {
                attachmentBuilder.filename(filename);
            }
            
            // The media type is derived from the request's presentation type and the found file's
            // name, not from the Accept header.
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.maxAge(PALETTE_PRESENTATION_MAX_CACHE_AGE).cachePublic())
                    .contentType(toMediaType(presentationType, filename))
                    .header(HttpHeaders.CONTENT_DISPOSITION, attachmentBuilder.build().toString())
                    .body(resource);
        }
        // No body is sent with the not-found response.
        return ResponseEntity.notFound().build();
    }
    
    /**
     * Chooses the response type in three steps: base64Icon in any case gives text/plain, because
     * that body is a data URI string; otherwise a filename ending in ".svg" gives image/svg+xml;
     * anything else, including a null filename, gives image/png. The suffix check is
     * case-sensitive, so "icon" with "task.svg" gives SVG, while "bigIcon" with "task.SVG" gives
     * PNG.
     */
    protected MediaType toMediaType(String presentationType, String fileName) {
        if (PalettePresentations.BASE64_ICON.equalsIgnoreCase(presentationType)) {
            return MediaType.TEXT_PLAIN;
        }
        
        if (fileName != null && fileName.endsWith(".svg")) {
            return IMAGE_SVG;
        }
        return MediaType.IMAGE_PNG;
    }

    @ApiOperation(value = "Get the model palette translations for the model", nickname = "getModelPaletteTranslations",
            tags = { "Models", "Palette" },
            produces = MediaType.APPLICATION_JSON_VALUE,
            response = Object.class
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/palette/translations/{language}",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public JsonNode getModelPaletteTranslations(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @ApiParam(name = "language", value = "The language of the translations") @PathVariable String language
    ) {

        // The same model lookup as the other model endpoints, with both trailing flags false.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey);
        // The language string is handed on unchanged; the service turns it into a Locale.
        return workspaceResourcePaletteService.getPaletteModelTranslations(model, language);
    }

    /**
     * Fixes the two trailing boolean flags of the inherited lookup to false so every palette
     * endpoint resolves the model the same way.
     */
    protected Model getModelInPackageAndWorkspace(String workspaceKey, PackageType packageType, String appKey, ModelType modelType, String modelKey) {
        return getModelInPackageAndWorkspace(workspaceKey, packageType, appKey, modelType, modelKey, false, false);
    }
}
