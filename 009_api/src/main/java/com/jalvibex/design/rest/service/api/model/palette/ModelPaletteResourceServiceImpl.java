/*
 * Backs the palette endpoints. It reads a model's palette JSON through a PaletteSession inside the
 * engine's command executor, turns flat palette translations into a nested JSON tree, and finds
 * presentation files under the configured palette locations. Presentation lookups all go through
 * getResource, which resolves the model's palette definition and picks the Caffeine cache
 * registered for the presentation type. On a cache miss it loads the palette model, maps the
 * presentation to a resource path, finds the file with readIconResource and optionally transforms
 * it into a base64 data URI. The constructor creates three caches, one per presentation type;
 * after construction the cache map is only read.
 */
package com.jalvibex.design.rest.service.api.model.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.palette.PaletteSession;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Presentation;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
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
import org.springframework.stereotype.Service;

@Service
public class ModelPaletteResourceServiceImpl implements ModelPaletteResourceService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModelPaletteResourceServiceImpl.class);

    /**
     * Source of the command executor, the application context, the palette locations and the
     * presentation cache size.
     */
    protected DesignEngineConfiguration designEngineConfiguration;
    protected final PaletteRepositoryService paletteRepositoryService;

    /**
     * Converts flat dotted keys into nested objects; for example "task.name"="Task" becomes
     * {"task":{"name":"Task"}}.
     */
    protected final JavaPropsMapper javaPropsMapper;

    /**
     * Keyed by the canonical PalettePresentations constant, not by the request string; each cache
     * maps "<definitionId>-<presentationId>" to a found resource.
     */
    protected final Map<String, Cache<String, Resource>> presentationCaches = new HashMap<>();

    public ModelPaletteResourceServiceImpl(DesignEngineConfiguration designEngineConfiguration) {
        this.designEngineConfiguration = designEngineConfiguration;
        this.paletteRepositoryService = designEngineConfiguration.getPaletteRepositoryService();
        this.javaPropsMapper = new JavaPropsMapper();

        createCache(designEngineConfiguration, PalettePresentations.ICON);
        createCache(designEngineConfiguration, PalettePresentations.BIG_ICON);
        createCache(designEngineConfiguration, PalettePresentations.BASE64_ICON);
    }

    /**
     * Each presentation type gets its own cache bounded by the configured size; Caffeine evicts
     * entries once that size is exceeded.
     */
    private void createCache(DesignEngineConfiguration designEngineConfiguration, String presentationType) {
        Cache<String, Resource> cache = Caffeine.newBuilder()
            .maximumSize(designEngineConfiguration.getPalettePresentationCacheSize())
            .build();

        presentationCaches.put(presentationType, cache);
    }

    @Override
    public JsonNode getPaletteModelJson(Model model) {
        // Runs inside the command executor so the PaletteSession can be taken from the command
        // context.
        JsonNode paletteModelJson = designEngineConfiguration.getCommandExecutor().execute(
            commandContext -> commandContext.getSession(PaletteSession.class).getPaletteModelJsonNode(model)
        );
        if (paletteModelJson == null) {
            throw new FlowableObjectNotFoundException("No palette definition found for " + model.getModelType() + " model " + model.getKey());
        }
        return paletteModelJson;
    }

    /**
     * Shared by the translation and presentation paths, so a model without a palette definition
     * fails with not-found before any cache or repository read.
     */
    protected PaletteDefinition getPaletteDefinition(Model model) {
        PaletteDefinition paletteDefinition = PaletteUtil.getPaletteDefinition(model, paletteRepositoryService);
        if (paletteDefinition == null) {
            throw new FlowableObjectNotFoundException("No palette definition found for " + model.getModelType() + " model " + model.getKey());
        }
        return paletteDefinition;
    }

    @Override
    public JsonNode getPaletteModelTranslations(Model model, String language) {
        PaletteDefinition paletteDefinition = getPaletteDefinition(model);
        // The language tag is parsed with forLanguageTag, so a value such as "de-CH" selects
        // German as used in Switzerland.
        Map<String, String> translations = paletteRepositoryService.getPaletteTranslations(paletteDefinition.getId(), Locale.forLanguageTag(language));

        Properties properties = new Properties();
        // readPropertiesAs takes a Properties object, so the translation map's entries are copied
        // into one first.
        properties.putAll(translations);

        try {
            return javaPropsMapper.readPropertiesAs(properties, JsonNode.class);
        } catch (IOException ex) {
            // An IOException from the mapper is rethrown as an unchecked engine exception.
            throw new FlowableException("Failed to read properties to json", ex);
        }
    }

    @Override
    public Resource getPaletteElementPresentation(Model model, String presentationId, String presentationType) {
        // Matching ignores case, but the canonical constant is passed on, so "ICON" and "icon"
        // share one cache.
        if (PalettePresentations.ICON.equalsIgnoreCase(presentationType)) {
            return getResource(model, presentationId, PalettePresentations.ICON, Presentation::getIcon);

        } else if (PalettePresentations.BIG_ICON.equalsIgnoreCase(presentationType)) {
            return getResource(model, presentationId, PalettePresentations.BIG_ICON, Presentation::getBigIcon);

        } else if (PalettePresentations.BASE64_ICON.equalsIgnoreCase(presentationType)) {
            // Uses the same icon path as ICON but a separate cache, so the cached value is the
            // converted data URI and not the raw file.
            return getResource(model, presentationId, PalettePresentations.BASE64_ICON, Presentation::getIcon, resource -> {
                try {
                    String imageName = resource.getFilename();
                    // Without a filename no extension can be derived, so the conversion yields
                    // null.
                    if (!StringUtils.isNotEmpty(imageName)) {
                        return null;
                    }

                    // Takes the text after the last dot; "user.png" gives "png", and a name
                    // without a dot is used whole because lastIndexOf returns -1.
                    String extension = imageName.substring(imageName.lastIndexOf(".") + 1, imageName.length());

                    try (InputStream inputStream = resource.getInputStream()) {
                        String base64Encoded = Base64.getEncoder().encodeToString(IOUtils.toByteArray(inputStream));

                        String body = "data:image/" + extension + ";base64," + base64Encoded;
                        // The data URI is stored as UTF-8 bytes, which the controller serves as
                        // text/plain.
                        return new ByteArrayResource(body.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    // Any failure in this mapper, including a null resource when readIconResource
                    // found nothing, is logged and turns into null.
                    LOGGER.warn("Could not transform icon resource to base64", e);
                    return null;
                }
            });
        } else {
            // An unknown type fails here, before any definition lookup or cache access.
            throw new FlowableIllegalArgumentException("Invalid presentationType passed: " + presentationType);
        }
    }

    /**
     * Tries the configured palette locations in order and returns the first existing match, or
     * null if none matches. Each location is joined to the path with no separator added. For a
     * "classpath*:" location the "classpath:" form is tried first with getResource, then the
     * location is expanded as a pattern with getResources. An IOException on one location is
     * logged and the search moves on to the next.
     */
    protected Resource readIconResource(String iconResourcePath) {
        ApplicationContext applicationContext = designEngineConfiguration.getApplicationContext();
        for (String paletteLocation : designEngineConfiguration.getPaletteLocations()) {

            // the classpath* notation does not work with getResource, but it does work with getResources
            if (paletteLocation.startsWith("classpath*:")) {
                String classpathPaletteLocation = StringUtils.replace(paletteLocation, "classpath*:", "classpath:");
                Resource resource = applicationContext.getResource(classpathPaletteLocation + iconResourcePath);
                if (resource.exists()) {
                    return resource;
                }
            }

            String locationPattern = paletteLocation + iconResourcePath;
            try {
                for (Resource iconResource : applicationContext.getResources(locationPattern)) {
                    if (iconResource.exists()) {
                        return iconResource;
                    }
                }
            } catch (IOException ex) {
                LOGGER.warn("Failed to get icon resource from {}", locationPattern, ex);
            }
        }

        return null;
    }

    /**
     * Lookup without a transform: the found file itself is cached and returned.
     */
    protected Resource getResource(Model model, String presentationId, String presentationType, Function<Presentation, String> resourcePathMapper) {
        return getResource(model, presentationId, presentationType, resourcePathMapper, null);
    }

    protected Resource getResource(Model model, String presentationId, String presentationType, Function<Presentation, String> resourcePathMapper, Function<Resource, Resource> resourceMapper) {
        PaletteDefinition paletteDefinition = getPaletteDefinition(model);
        // The cache map holds entries only for the three presentation constants.
        Cache<String, Resource> cache = presentationCaches.get(presentationType);
        // For example, definition "def1" and presentation "userTask" give the key "def1-userTask".
        String cacheKey = paletteDefinition.getId() + "-" + presentationId;

        // Caffeine calls this loader only on a miss; a null result is not stored, so presentations
        // that are not found are looked up again on the next request.
        return cache.get(cacheKey, key -> {
            // A missing palette model or presentation falls through to the null at the end.
            PaletteModel paletteModel = paletteRepositoryService.getPaletteModel(paletteDefinition.getId());
            if (paletteModel != null) {
                Presentation presentation = paletteModel.getPresentation(presentationId);
                if (presentation != null) {
                    String resourcePath = resourcePathMapper.apply(presentation);
                    if (StringUtils.isNotEmpty(resourcePath)) {
                        // The optional mapper also runs on a null resource, so the base64 path has
                        // to handle that case itself.
                        Resource resource = readIconResource(resourcePath);
                        if (resourceMapper == null) {
                            return resource;
                        } else {
                            return resourceMapper.apply(resource);
                        }
                    } else {
                        // Reached when the presentation exists but its mapped path (icon or big
                        // icon) is empty.
                        LOGGER.warn("No resource path found for presentation id {}", presentationId);
                    }
                }
            }
            return null;
        });
    }

}
