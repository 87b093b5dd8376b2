/*
 * Serves REST endpoints under /palette-repository/palette-models for reading, editing, publishing,
 * deleting and starring palette models, and for fetching a deployed palette's translations and
 * element presentations. Each call resolves the model by key within the current user's tenant,
 * through the getModel overloads or getPaletteDefinition. The write endpoints first run a license
 * check and then validatePaletteManagementAccess. Presentation requests flow from
 * getPaletteModelPresentation through getPaletteElementPresentation and getResource, which loads
 * icon files via readIconResource from the configured palette locations and keeps results in one
 * Caffeine cache per presentation type. The constructor must build those caches, since getResource
 * looks them up by type without a null check.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelQuery;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.ModelUpdateBuilder;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.api.repository.PaletteDeployment;
import com.jalvibex.palette.api.repository.PaletteDeploymentBuilder;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Presentation;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.http.CacheControl;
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

/**
 * validatePaletteManagementAccess is not declared here, so it is inherited from
 * BasePaletteManagementResource or one of its ancestors.
 */
@RestController
public class PaletteModelResource extends BasePaletteManagementResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaletteModelResource.class);

    /**
     * These three values serve both as the keys of presentationCaches and as the accepted
     * presentationType path values, which are matched ignoring case.
     */
    protected static final String ICON = "icon";
    protected static final String BIG_ICON = "bigIcon";
    protected static final String BASE64_ICON = "base64Icon";

    /**
     * The string form is needed in the produces list of the presentation mapping, which accepts
     * only constants; IMAGE_SVG is the MediaType set on svg responses.
     */
    protected static final String IMAGE_SVG_VALUE = "image/svg+xml";
    protected static final MediaType IMAGE_SVG = new MediaType("image", "svg+xml");

    /**
     * Sent as a public Cache-Control max-age on presentation responses, so clients and shared
     * caches may reuse an icon for 86400 seconds.
     */
    protected static final Duration PALETTE_PRESENTATION_MAX_CACHE_AGE = Duration.ofDays(1);

    protected final ModelService modelService;

    protected final PaletteRepositoryService paletteRepositoryService;

    protected final DesignEngineConfiguration designEngineConfiguration;

    protected final PaletteModelMapper paletteModelMapper;
    protected final LicenseCheckService licenseCheckService;

    protected final JavaPropsMapper javaPropsMapper;

    /**
     * One cache per presentation type, keyed by "definitionId-presentationId". The map is filled
     * only in the constructor and only read afterwards; entries have no time-based expiry and
     * leave only when the size bound evicts them.
     */
    protected final Map<String, Cache<String, Resource>> presentationCaches = new HashMap<>();

    public PaletteModelResource(ModelService modelService,
                                PaletteRepositoryService paletteRepositoryService,
                                DesignEngineConfiguration designEngineConfiguration,
                                PaletteModelMapper paletteModelMapper,
                                LicenseCheckService licenseCheckService) {
        this.modelService = modelService;
        this.paletteRepositoryService = paletteRepositoryService;
        this.designEngineConfiguration = designEngineConfiguration;
        this.paletteModelMapper = paletteModelMapper;
        this.licenseCheckService = licenseCheckService;
        // The props mapper turns flat translation properties into nested JSON in
        // getPaletteModelTranslations.
        this.javaPropsMapper = new JavaPropsMapper();

        // createCache reads the cache size from designEngineConfiguration, so these calls must
        // follow the field assignments above.
        createCache(ICON);
        createCache(BIG_ICON);
        createCache(BASE64_ICON);
    }
    
    @ApiOperation(value = "Get palette model", tags = { "Palette Models" }, produces = "application/json", response = PaletteModelResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.")
    })
    @GetMapping(value = "/palette-repository/palette-models/{paletteModelKey}", produces = "application/json")
    public PaletteModelResponse getPaletteModel(
            @ApiParam(name = "paletteModelKey", value = "The key of the palette model") @PathVariable String paletteModelKey,
            @ApiParam(name = "includeContent", value = "Whether to include the contents of the model") @RequestParam(defaultValue = "false") boolean includeContent
    ) {
        // Star info for the current user is always requested on this path; content is loaded only
        // when includeContent is true.
        Model model = getModel(paletteModelKey, includeContent);
        // mapWithContent is used only when content was loaded, since the model query skips content
        // otherwise; both branches pass true as the second mapper argument.
        return includeContent ? paletteModelMapper.mapWithContent(model, true) : paletteModelMapper.map(model, true);
    }

    /**
     * Takes the scope from the current user and asks for star info, so the GET endpoint can report
     * whether the caller starred the model.
     */
    protected Model getModel(String paletteModelKey, boolean includeContent) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        return getModel(paletteModelKey, includeContent, true, scope);
    }

    /**
     * The caller supplies the scope, and star info is left out, so isStarred on the result is not
     * loaded for any user.
     */
    protected Model getModel(String paletteModelKey, boolean includeContent, DesignSecurityScope scope) {
        return getModel(paletteModelKey, includeContent, false, scope);
    }

    /**
     * Queries palette-type models by key, restricted to the scope's tenant, and adds content and
     * the per-user star flag only on request.
     */
    protected Model getModel(String paletteModelKey, boolean includeContent, boolean includeStarInfo, DesignSecurityScope scope) {
        ModelQuery modelQuery = modelService.createModelQuery()
                .modelType(ModelType.palette).key(paletteModelKey)
                .tenantId(scope.getTenantId());

        if (includeContent) {
            modelQuery.includeContent();
        }
        if (includeStarInfo) {
            modelQuery.includeModelStarInfoFor(scope.getUserId());
        }

        // A key missing in this tenant becomes a not-found exception, so callers never receive
        // null.
        Model model = modelQuery.singleResult();

        if (model == null) {
            throw new FlowableObjectNotFoundException("palette model with key " + paletteModelKey + " not found in");
        }
        return model;
    }

    @ApiOperation(value = "Update palette model content", tags = {"Models"}, produces = "application/json", response = PaletteModelDetailsResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.")
    })
    @PutMapping(value = "/palette-repository/palette-models/{paletteModelKey}/content", produces = "application/json")
    public PaletteModelResponse updatePaletteModelContent(
            @ApiParam(name = "paletteModelKey", value = "The key of the palette model") @PathVariable String paletteModelKey,
            @RequestBody PaletteModelContentUpdateRequest request) {

        // The license check and the access validation run before any lookup, so a rejected caller
        // fails before the key is resolved.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        validatePaletteManagementAccess(scope);

        // Star info is loaded here because the response's star flag is taken from this read
        // further down.
        Model model = getModel(paletteModelKey, false, true, scope);

        JsonNode requestContent = request.getContent();

        String newContent;
        // A missing content field and an explicit JSON null both set the stored content to null.
        if (requestContent == null || requestContent.isNull()) {
            newContent = null;
        } else {

            // Other model types store the node serialized as JSON text, so {"a":1} is stored as
            // that string; a liquibase model stores the node's plain text value instead.
            if (model.getModelType() != ModelType.liquibase) {
                newContent = requestContent.toString();

            } else {
                newContent = requestContent.asText(null);
            }
        }

        ModelUpdateBuilder updateBuilder = modelService.createModelUpdateBuilder()
                .modelId(model.getId())
                .updateUserId(scope.getUserId())
                .content(newContent);

        if (request.isNewVersion()) {
            updateBuilder.newVersion();
        }

        Model updatedPaletteModel = updateBuilder.update();

        // Mapped with content, passing false as the second argument, unlike getPaletteModel, which
        // passes true.
        PaletteModelDetailsResponse response = paletteModelMapper.mapWithContent(updatedPaletteModel, false);
        // The star flag is copied from the model read before the update, which was queried with
        // this user's star info.
        response.setStarred(model.isStarred());
        return response;
    }

    @ApiOperation(value = "Publish palette model", tags = {"Models"}, produces = "application/json", response = PaletteDefinitionResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.")
    })
    @PostMapping(value = "/palette-repository/palette-models/{paletteModelKey}/publish", produces = "application/json")
    public PaletteDefinitionResponse publishPaletteModel(
            @ApiParam(name = "paletteModelKey", value = "The key of the palette model") @PathVariable String paletteModelKey) {

        // Same guard order as the other write endpoints: license first, then palette management
        // access for the caller's scope.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        validatePaletteManagementAccess(scope);

        // Content is loaded because the model's JSON is deployed below.
        Model model = getModel(paletteModelKey, true, scope);

        String tenantId = scope.getTenantId();

        // Looks for the latest deployed definition with the model's palette definition key in the
        // caller's tenant.
        PaletteDefinition paletteDefinition = paletteRepositoryService.createPaletteDefinitionQuery()
                .key(model.getPaletteDefinitionKey())
                .tenantId(tenantId)
                .latestVersion()
                .singleResult();

        // For tenant "acme" with no match, the "default" tenant's definition is used; for tenant
        // "default" no second query is made. If neither query finds one, only the model itself is
        // deployed.
        if (paletteDefinition == null && !Objects.equals(tenantId, "default")) {
            // Find the default palette
            paletteDefinition = paletteRepositoryService.createPaletteDefinitionQuery()
                    .key(model.getPaletteDefinitionKey())
                    .tenantId("default")
                    .latestVersion()
                    .singleResult();
        }

        // The deployment goes into the caller's tenant even when the existing definition came from
        // "default". For model key "myPalette", the resource is named "myPalette.palette".
        PaletteDeploymentBuilder paletteDeploymentBuilder = paletteRepositoryService.createDeployment()
                        .name(model.getKey())
                        .tenantId(tenantId)
                        .addString(model.getKey() + ".palette", model.getModelJsonNode().toString());

        // If the existing palette extends a super palette, the latest super palette from the
        // caller's tenant, or else from the "default" tenant, is deployed in the same deployment.
        // Its resource is named after its key, following the same ".palette" rule.
        if(paletteDefinition != null) {
            // The parsed palette of the existing definition is read only to find its super palette
            // id.
            PaletteModel paletteModel = this.paletteRepositoryService.getPaletteModel(paletteDefinition.getId());

            if (StringUtils.isNotEmpty(paletteModel.getSuperId())) {

                PaletteDefinition superPaletteDefinition = paletteRepositoryService.createPaletteDefinitionQuery()
                        .key(paletteModel.getSuperId())
                        .tenantId(tenantId)
                        .latestVersion()
                        .singleResult();

                if (superPaletteDefinition == null && !Objects.equals(tenantId, "default")) {
                    superPaletteDefinition = paletteRepositoryService.createPaletteDefinitionQuery()
                            .key(paletteModel.getSuperId())
                            .tenantId("default")
                            .latestVersion()
                            .singleResult();
                }

                JsonNode superPaletteNode = this.paletteRepositoryService.getPaletteModelJsonNode(superPaletteDefinition.getId());

                paletteDeploymentBuilder.addString(superPaletteDefinition.getKey()+".palette", superPaletteNode.toString());
            }
        }

        // All added resources are deployed together in a single deployment.
        PaletteDeployment paletteDeployment = paletteDeploymentBuilder.deploy();

        // Selects the definition from this deployment whose key equals the model key, so a super
        // palette deployed alongside it is not returned.
        PaletteDefinition deployedPaletteDefinition = paletteRepositoryService.createPaletteDefinitionQuery()
                .deploymentId(paletteDeployment.getId())
                .key(model.getKey())
                .singleResult();

        // A deployment that produced no definition with that key is reported as a failure instead
        // of returning null.
        if (deployedPaletteDefinition == null) {
            throw new FlowableException("Failed to deploy palette definition " + model.getKey());
        }

        return new PaletteDefinitionResponse(deployedPaletteDefinition);
    }
    
    @ApiOperation(value = "Delete Palette Model", tags = { "Palette Models" }, produces = "application/json")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.")
    })
    @DeleteMapping(value = "/palette-repository/palette-models/{paletteModelKey}", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteModel(@ApiParam(name = "paletteModelKey", value = "The key of the palette model") @PathVariable String paletteModelKey) {

        // Same guard order as the other write endpoints, before the model is looked up.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        validatePaletteManagementAccess(scope);

        // The model is looked up only for its id; a missing key fails with not-found before
        // anything is deleted.
        Model model = getModel(paletteModelKey, false, scope);

        modelService.createModelDeleteBuilder()
                .modelId(model.getId())
                .delete();
    }

    @ApiOperation(value = "Star Palette Model", tags = {"Palette Models"}, code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.")
    })
    @PostMapping(value = "/palette-repository/palette-models/{paletteModelKey}/star")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void starModel(@ApiParam(name = "paletteModelKey", value = "The key of the palette model") @PathVariable String paletteModelKey) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        validatePaletteManagementAccess(scope);

        // Star info for this user is required because the check below reads isStarred.
        Model model = getModel(paletteModelKey, false, true, scope);

        // Starring an already starred model is rejected as an illegal argument rather than treated
        // as a no-op.
        if (model.isStarred()) {
            throw new FlowableIllegalArgumentException("Cannot star palette model " + paletteModelKey
                    + " in tenant "+ model.getTenantId() + " because it is already starred");
        }

        modelService.starModel(scope.getUserId(), model.getId());
    }

    @ApiOperation(value = "Un-star Palette Model", tags = {"Palette Models"}, code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the model.")
    })
    @DeleteMapping(value = "/palette-repository/palette-models/{paletteModelKey}/star")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void unStarModel(@ApiParam(name = "paletteModelKey", value = "The key of the palette model") @PathVariable String paletteModelKey) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        validatePaletteManagementAccess(scope);

        Model model = getModel(paletteModelKey, false, true, scope);

        // Likewise, un-starring a model the user has not starred is rejected.
        if (!model.isStarred()) {
            throw new FlowableIllegalArgumentException("Cannot un-star palette model " + paletteModelKey
                    + " in tenant "+ model.getTenantId() + " because it is not starred");
        }

        modelService.unstarModel(scope.getUserId(), model.getId());
    }

    @ApiOperation(value = "Get the model palette translations",
            tags = { "Models", "Palette" },
            nickname = "getModelPaletteTranslations")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the app or the model in the app.")
    })
    @GetMapping(value = "/palette-repository/palette-models/{paletteModelKey}/translations/{language}", produces = "application/json")
    public JsonNode getPaletteModelTranslations(@ApiParam(name = "paletteModelKey", value = "The key of the palette model") @PathVariable String paletteModelKey,
                                                @ApiParam(name = "language", value = "The language of the translations") @PathVariable String language) {

        // Resolves the latest definition for the model's palette definition key, failing with
        // not-found if the model or the definition is missing.
        PaletteDefinition paletteDefinition = getPaletteDefinition(paletteModelKey);

        // The language path value is parsed as a BCP 47 tag, so "de-CH" becomes German for
        // Switzerland.
        Map<String, String> translations = this.paletteRepositoryService.getPaletteTranslations(paletteDefinition.getId(), Locale.forLanguageTag(language));

        // Properties wraps the map so JavaPropsMapper can read it. Dotted keys become nested
        // objects, so "task.name=Task" turns into {"task":{"name":"Task"}}.
        Properties properties = new Properties();
        properties.putAll(translations);

        try {
            return this.javaPropsMapper.readPropertiesAs(properties, JsonNode.class);
        } catch (IOException ex) {
            throw new FlowableException("Failed to read properties to json", ex);
        }

    }

    @ApiOperation(value = "Get presentations (the svg view, the icon, etc.) for a palette related to a model",
            produces = "application/json",
            nickname = "getModelPalettePresentation")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the app or the model in the app.")
    })
    @GetMapping(value = "/palette-repository/palette-models/{paletteModelKey}/presentation/{presentationId}/{presentationType}", produces = { IMAGE_SVG_VALUE, MediaType.IMAGE_PNG_VALUE, MediaType.TEXT_PLAIN_VALUE })
    public ResponseEntity<?> getPaletteModelPresentation(@ApiParam(name = "paletteModelKey", value = "The key of the palette model") @PathVariable String paletteModelKey,
            @ApiParam(name = "presentationId", value = "The presentationId, which is part of the palette element for which the icon needs to be returned") @PathVariable String presentationId,
            @ApiParam(name = "presentationType", value = "Defines which type of icon gets returned. Icon is a png, the other returns svg", allowableValues = ICON + "," + BIG_ICON) @PathVariable String presentationType) {

        // A missing model or definition throws not-found here, so the 404 below arises only from a
        // missing presentation.
        PaletteDefinition paletteDefinition = getPaletteDefinition(paletteModelKey);

        Resource resource = getPaletteElementPresentation(paletteDefinition, presentationId, presentationType);

        // A null resource (unknown presentation, empty path, file not found or a failed base64
        // step) and a resource that does not exist both give 404.
        if (resource != null && resource.exists()) {

            // The attachment is named only when the resource has a filename. Base64 bodies are
            // in-memory ByteArrayResources whose filename is null, so they are sent unnamed.
            ContentDisposition.Builder attachmentBuilder = ContentDisposition.attachment();

            String filename = resource.getFilename();
            if (StringUtils.isNotEmpty(filename)) {
                attachmentBuilder.filename(filename);
            }

            // toMediaType derives the content type from the requested type and the file suffix.
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.maxAge(PALETTE_PRESENTATION_MAX_CACHE_AGE).cachePublic())
                    .contentType(toMediaType(presentationType, filename))
                    .header("Content-Disposition", attachmentBuilder.build().toString())
                    .body(resource);
        }

        return ResponseEntity.notFound().build();
    }

    /**
     * Looks up the model in the user's tenant, then the latest definition for its palette
     * definition key; the definition query sets no tenant.
     */
    protected PaletteDefinition getPaletteDefinition(String paletteModelKey) {
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();

        Model model = modelService.createModelQuery()
                .modelType(ModelType.palette).key(paletteModelKey)
                .tenantId(scope.getTenantId())
                .singleResult();

        if (model == null) {
            throw new FlowableObjectNotFoundException("palette model with key " + paletteModelKey + " not found");
        }

        PaletteDefinition paletteDefinition = this.paletteRepositoryService.createPaletteDefinitionQuery()
                .key(model.getPaletteDefinitionKey())
                .latestVersion()
                .singleResult();

        if (paletteDefinition == null) {
            throw new FlowableObjectNotFoundException("Could not find an palette definition with key '" + model.getPaletteDefinitionKey() + "'");
        }

        return paletteDefinition;
    }

    /**
     * Maps the requested type, ignoring case, to a cache name and a Presentation getter. Passing
     * the constant rather than the raw value keeps cache lookups working for inputs such as
     * "ICON". Small and base64 icons read the same getIcon path but live in separate caches.
     */
    protected Resource getPaletteElementPresentation(PaletteDefinition paletteDefinition,
            String presentationId, String presentationType) {

        if (ICON.equalsIgnoreCase(presentationType)) {
            return getResource(paletteDefinition, presentationId, ICON, Presentation::getIcon);
        } else if (BIG_ICON.equalsIgnoreCase(presentationType)) {
            return getResource(paletteDefinition, presentationId, BIG_ICON, Presentation::getBigIcon);
        } else if (BASE64_ICON.equalsIgnoreCase(presentationType)) {
            // The extra mapper turns the icon file into a text data URI.
            return getResource(paletteDefinition, presentationId, BASE64_ICON, Presentation::getIcon, resource -> {
                try {
                    String imageName = resource.getFilename();
                    if (StringUtils.isNotEmpty(imageName)) {
                        // The extension is the text after the last dot, so "user.png" gives "png"
                        // and the body "data:image/png;base64,..."; a name without a dot yields
                        // the whole name, because lastIndexOf returns -1.
                        String extension = imageName.substring(imageName.lastIndexOf(".") + 1, imageName.length());
                        try (InputStream inputStream = resource.getInputStream()) {
                            String base64Encoded = Base64.getEncoder().encodeToString(IOUtils.toByteArray(inputStream));
                            String body = "data:image/" + extension + ";base64," + base64Encoded;
                            return new ByteArrayResource(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }

                } catch (Exception e) {
                    // Any read or encoding failure is logged and ends in null, which the endpoint
                    // turns into 404.
                    LOGGER.warn("Could not transform icon resource to base64", e);
                }
                // Also reached when the resource's filename is empty, since no extension can be
                // taken from it.
                return null;
            });

        } else {
            throw new FlowableIllegalArgumentException("Invalid presentationType passed: " + presentationType);
        }
    }

    /**
     * Convenience form with no post-processing of the loaded resource.
     */
    protected Resource getResource(PaletteDefinition paletteDefinition,
            String presentationId, String presentationType,
            Function<Presentation, String> resourcePathMapper) {

        return getResource(paletteDefinition, presentationId, presentationType, resourcePathMapper, null);
    }

    protected Resource getResource(PaletteDefinition paletteDefinition,
            String presentationId, String presentationType,
            Function<Presentation, String> resourcePathMapper,
            Function<Resource, Resource> resourceMapper) {

        // The type must be one of the three names passed to createCache; any other name finds no
        // cache.
        Cache<String, Resource> cache = presentationCaches.get(presentationType);
        // Keys combine definition id and presentation id, so "pal-1" and "userTask" give
        // "pal-1-userTask".
        String cacheKey = paletteDefinition.getId() + '-' + presentationId;
        // Caffeine computes a missing entry once per key. When the loader returns null, nothing is
        // stored, so failed lookups are retried on the next request.
        return cache.get(cacheKey, key -> {
            PaletteModel paletteModel = paletteRepositoryService.getPaletteModel(paletteDefinition.getId());
            if (paletteModel != null) {
                Presentation presentation = paletteModel.getPresentation(presentationId);
                if (presentation != null) {
                    String resourcePath = resourcePathMapper.apply(presentation);
                    if (StringUtils.isNotEmpty(resourcePath)) {
                        Resource resource = readIconResource(resourcePath);
                        // The optional mapper receives the raw resource, which is null when no
                        // palette location has the file.
                        return resourceMapper == null ? resource : resourceMapper.apply(resource);
                    } else {
                        LOGGER.warn("No resource path found for presentation id {}", presentationId);
                    }
                }
            }
            // Null when the palette model, the presentation id or its resource path is missing.
            return null;
        });
    }

    /**
     * Tries each configured palette location in order and returns the first existing resource, so
     * earlier locations win when several hold the same path.
     */
    protected Resource readIconResource(String iconResourcePath) {
        ApplicationContext applicationContext = designEngineConfiguration.getApplicationContext();
        for (String paletteLocation : designEngineConfiguration.getPaletteLocations()) {

            // For a classpath* palette location, first try the same location as a plain classpath location.
            if (paletteLocation.startsWith(ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX)) {
                // For location "classpath*:palettes/" and path "icons/a.png", this checks
                // "classpath:palettes/icons/a.png" first.
                String classpathPaletteLocation = StringUtils.replace(paletteLocation, ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX,
                        ResourcePatternResolver.CLASSPATH_URL_PREFIX);
                Resource resource = applicationContext.getResource(classpathPaletteLocation + iconResourcePath);
                if (resource.exists()) {
                    return resource;
                }
            }

            // The full pattern is then resolved, which may match several resources; the first one
            // that exists is returned.
            String locationPattern = paletteLocation + iconResourcePath;
            try {
                Resource[] iconResources = applicationContext.getResources(locationPattern);
                for (Resource iconResource : iconResources) {
                    if (iconResource.exists()) {
                        return iconResource;
                    }
                }
            } catch (IOException ex) {
                // A pattern that cannot be resolved is logged, and the loop moves on to the next
                // location.
                LOGGER.warn("Failed to get icon resource from {}", locationPattern, ex);
            }
        }

        // Null when no location has the file; callers treat this as not found.
        return null;
    }

    /**
     * Builds a size-bounded cache whose bound comes from palettePresentationCacheSize. The bound
     * applies per type, so the three caches together can hold three times that many entries.
     */
    protected void createCache(String presentationType) {
        Cache<String, Resource> cache = Caffeine.newBuilder()
                .maximumSize(designEngineConfiguration.getPalettePresentationCacheSize())
                .build();

        presentationCaches.put(presentationType, cache);
    }

    /**
     * Base64 bodies are plain text regardless of the file. Otherwise a name ending in ".svg"
     * (case-sensitive) gives svg, and anything else, including a null name, gives png.
     */
    protected MediaType toMediaType(String presentationType, String fileName) {
        if (BASE64_ICON.equalsIgnoreCase(presentationType)) {
            return MediaType.TEXT_PLAIN;

        } else if (fileName != null && fileName.endsWith(".svg")) {
            return IMAGE_SVG;

        } else {
            return MediaType.IMAGE_PNG;
        }
    }
}
