/*
 * Resolves the palette model for a design model within one command context and caches each result
 * per workspace and resolved palette key. A lookup first maps an empty key to the model type's
 * first fallback key. It then fetches the definition and base model from the repository service
 * and adds custom components for form and page types. Finally it merges any extension palettes
 * from the workspace's plugins that patch that base palette. JSON nodes are derived from the
 * resolved model and cached separately, and misses are cached as null in both caches.
 */
package com.jalvibex.design.engine.impl.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.impl.persistence.entity.PluginResourceEntity;
import com.jalvibex.design.engine.impl.plugin.PluginSession;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.converter.json.PaletteJsonConverter;
import com.jalvibex.palette.model.PaletteModel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class PaletteSessionImpl implements PaletteSession {

    /**
     * Source of the engine configuration, the PluginSession and the plugin resource entity manager
     * used during lookups.
     */
    protected final CommandContext commandContext;
    /** Mapping between the workspace Id and a map from the patched palette key to the extension palette models. */
    protected final Map<String, Map<String, Collection<PaletteModel>>> paletteModelsByWorkspaceAndPatchPalette = new HashMap<>();
    /** Mapping between the workspace Id and a map from the palette key to the palette model. */
    protected final Map<String, Map<String, PaletteModel>> paletteModelByWorkspaceAndPaletteKey = new HashMap<>();
    /** Mapping between the workspace Id and a map from the palette key to the palette model json node. */
    protected final Map<String, Map<String, JsonNode>> paletteModelJsonByWorkspaceAndPaletteKey = new HashMap<>();

    /**
     * The caches start empty and are never cleared, since flush and close do nothing, so they live
     * as long as this object.
     */
    public PaletteSessionImpl(CommandContext commandContext) {
        this.commandContext = commandContext;
    }

    @Override
    public PaletteModel getPaletteModel(BaseModel model) {
        return getPaletteModel(model.getPaletteDefinitionKey(), model.getModelType(), model.getWorkspaceId(), model.getTenantId());
    }

    @Override
    public PaletteModel getPaletteModel(String paletteKey, ModelType modelType, Workspace workspace) {
        // Follows the same path as the BaseModel overload, taking the workspace id and tenant id
        // from the workspace.
        return getPaletteModel(paletteKey, modelType, workspace.getId(), workspace.getTenantId());
    }
    
    @Override
    public JsonNode getPaletteModelJsonNode(BaseModel model) {
        final String workspaceId = model.getWorkspaceId();
        // The per-workspace map is created on first use, even if the lookup ends up returning
        // null.
        final Map<String, JsonNode> paletteModelJsonByPaletteKey = paletteModelJsonByWorkspaceAndPaletteKey.computeIfAbsent(workspaceId, k -> new HashMap<>());
        final String paletteKey = getPaletteKey(model.getPaletteDefinitionKey(), model.getModelType());
        // Uses containsKey rather than a null check, so a palette already found missing returns
        // null again without another lookup.
        if (paletteModelJsonByPaletteKey.containsKey(paletteKey)) {
            return paletteModelJsonByPaletteKey.get(paletteKey);
        }
        
        // Goes through the cached model lookup, so the JSON reflects plugin extensions and custom
        // components and uses the same resolved key as the model.
        PaletteModel paletteModel = getPaletteModel(model);
        if (paletteModel == null) {
            paletteModelJsonByPaletteKey.put(paletteKey, null);
            return null;
        }
        
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ObjectNode paletteJson = engineConfiguration.getPaletteDeployer().getPaletteJsonConverter().convertToJson(paletteModel, engineConfiguration.getObjectMapper());
        paletteModelJsonByPaletteKey.put(paletteKey, paletteJson);
        
        return paletteJson;
    }

    /**
     * The cache is keyed by workspace id and resolved key only, and the tenant id only feeds the
     * definition lookup and custom components. The first lookup for a given workspace and key
     * therefore decides what later calls receive.
     */
    protected PaletteModel getPaletteModel(String paletteKey, ModelType modelType, String workspaceId, String tenantId) {
        final Map<String, PaletteModel> paletteModelByPaletteKey = paletteModelByWorkspaceAndPaletteKey.computeIfAbsent(workspaceId, k -> new HashMap<>());
        // The resolved key is the cache key, so an empty key and the type's first fallback key
        // share one entry.
        paletteKey = getPaletteKey(paletteKey, modelType);
        if (paletteModelByPaletteKey.containsKey(paletteKey)) {
            return paletteModelByPaletteKey.get(paletteKey);
        }
        PaletteModel paletteModel = computePaletteModel(paletteKey, modelType, workspaceId, tenantId);
        paletteModelByPaletteKey.put(paletteKey, paletteModel);
        return paletteModel;
    }

    protected PaletteModel computePaletteModel(String paletteKey, ModelType modelType, String workspaceId, String tenantId) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        PaletteRepositoryService paletteRepositoryService = engineConfiguration.getPaletteRepositoryService();
        // PaletteUtil decides how the key, model type and tenant select a definition; when no
        // definition is found, the method returns null and the caller caches it.
        PaletteDefinition paletteDefinition = PaletteUtil.getPaletteDefinition(paletteKey, modelType, tenantId, paletteRepositoryService);

        if (paletteDefinition == null) {
            return null;
        }

        PaletteModel basePaletteModel = paletteRepositoryService.getPaletteModel(paletteDefinition.getId());
        // Only form and page palettes get custom components, added for the given tenant to the
        // model returned by the repository service.
        if (ModelType.form.equals(modelType) || ModelType.page.equals(modelType)) {
            engineConfiguration.getCustomComponentService().enhancePaletteWithCustomComponents(basePaletteModel, tenantId);
        }

        Collection<Plugin> pluginsByWorkspace = commandContext.getSession(PluginSession.class).getPluginsForWorkspace(workspaceId);
        if (pluginsByWorkspace.isEmpty()) {
            return basePaletteModel;
        }
        
        // Extension palettes are read once per workspace, from all of its plugins together, and
        // reused for every palette key. If building them throws, nothing is stored, because
        // computeIfAbsent records no mapping when its function throws.
        final Map<String, Collection<PaletteModel>> paletteModelsByPatchPaletteKey = paletteModelsByWorkspaceAndPatchPalette.computeIfAbsent(
                workspaceId, k -> getExtensionPalettesForPlugins(pluginsByWorkspace)
        );
        if (paletteModelsByPatchPaletteKey.isEmpty()) {
            return basePaletteModel;
        }
        
        // Matches extensions on the base model's id rather than on the requested key. For example,
        // an extension listing A among its patch palettes is merged only into a base palette whose
        // id is A.
        Collection<PaletteModel> extensionPaletteModels = paletteModelsByPatchPaletteKey.getOrDefault(basePaletteModel.getId(), Collections.emptySet());
        if (extensionPaletteModels.isEmpty()) {
            return basePaletteModel;
        }
        // The palette extension service does the merging; it receives the base model and the
        // matching extensions as they are.
        return engineConfiguration.getPaletteDeployer().getPaletteExtensionService().createPaletteModel(basePaletteModel, extensionPaletteModels);
    }

    protected Map<String, Collection<PaletteModel>> getExtensionPalettesForPlugins(Collection<Plugin> plugins) {
        List<String> pluginIds = plugins.stream().map(Plugin::getId).toList();
        // Fetches the palette resources of all the given plugins in a single lookup by their ids.
        List<PluginResourceEntity> pluginResources = CommandContextUtil.getPluginResourceEntityManager(commandContext).findPluginPaletteResourcesByPluginIds(pluginIds);
        if (pluginResources.isEmpty()) {
            // This empty map is cached for the workspace by the caller, so later lookups skip both
            // the plugin resource query and the conversion.
            return Collections.emptyMap();
        }

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ObjectMapper objectMapper = engineConfiguration.getObjectMapper();
        PaletteJsonConverter paletteJsonConverter = engineConfiguration.getPaletteDeployer().getPaletteJsonConverter();

        Map<String, Collection<PaletteModel>> paletteModelsByPatchPaletteKey = new HashMap<>();
        for (PluginResourceEntity pluginResource : pluginResources) {
            PaletteModel paletteModel;
            try {
                // Parses each resource's bytes as JSON with the engine ObjectMapper and converts
                // the result with the same converter used for JSON output.
                paletteModel = paletteJsonConverter.convertToModel(objectMapper.readTree(pluginResource.getBytes()));
            } catch (IOException e) {
                // One unreadable resource stops the whole workspace's extension load, and the
                // exception message names that resource.
                throw new UncheckedIOException("Failed to read plugin resource " + pluginResource.getName(), e);
            }

            List<String> patchPalettes = paletteModel.getPatchPalettes();
            // Resources without patch palettes are dropped. A resource with patch palettes [A, B]
            // is added to both A's and B's lists as the same model instance.
            if (patchPalettes != null && !patchPalettes.isEmpty()) {
                for (String patchPalette : patchPalettes) {
                    paletteModelsByPatchPaletteKey
                            .computeIfAbsent(patchPalette, k -> new ArrayList<>())
                            .add(paletteModel);
                }
            }
        }
        return paletteModelsByPatchPaletteKey;
    }

    /**
     * Has nothing to write back, because the session only holds read caches.
     */
    @Override
    public void flush() {
        // not used
    }

    @Override
    public void close() {
        // not used
    }

    /**
     * Returns a non-empty key unchanged; otherwise it returns the first key listed for the model
     * type in PaletteUtil.modelTypeToPaletteKeys. An empty key for a type with no listed keys
     * resolves to null, and that null becomes the cache key, which HashMap allows.
     */
    protected String getPaletteKey(String paletteKey, ModelType modelType) {
        if (StringUtils.isNotEmpty(paletteKey)) {
            return paletteKey;
        }

        List<String> fallbackKeys = PaletteUtil.modelTypeToPaletteKeys.getOrDefault(modelType, Collections.emptyList());
        return !fallbackKeys.isEmpty() ? fallbackKeys.get(0) : null;
    }
}
