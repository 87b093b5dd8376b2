/*
 * Installs a plugin from a zip archive. install reads each file entry into an ordered
 * name-to-bytes map, then runs this object as a command, so all parsing and persistence happen in
 * execute under a command context. Each entry becomes a resource entity and goes to the first
 * configured parser that accepts its name; the parsers fill a shared parse context with the plugin
 * model and stencils. execute then validates the model, rejects a duplicate key and version,
 * inserts the plugin, builds a palette per model type that has stencils, and stores all resources.
 * Call tenantId before install to scope the plugin to a tenant.
 */
package com.jalvibex.design.engine.impl.plugin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.api.plugin.PluginInstaller;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.PluginEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PluginResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginResourceEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PluginVersion;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.model.Group;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.util.IoUtil;

public class PluginInstallerImpl implements PluginInstaller, Command<PluginEntity> {

    /**
     * Runs this object as a command; execute depends on the command context it supplies.
     */
    protected final CommandExecutor commandExecutor;
    protected final ObjectMapper objectMapper;

    /**
     * Stays null unless tenantId is called. A null tenant yields the "Global plugin" conflict
     * message in execute.
     */
    protected String tenantId;
    /**
     * Maps entry name to bytes in archive order, and the LinkedHashMap keeps resources parsed and
     * inserted in that order. Entries accumulate across install calls on the same instance, and a
     * repeated entry name keeps only the last bytes read.
     */
    protected final Map<String, byte[]> resources = new LinkedHashMap<>();

    public PluginInstallerImpl(CommandExecutor commandExecutor, ObjectMapper objectMapper) {
        this.commandExecutor = commandExecutor;
        this.objectMapper = objectMapper;
    }

    @Override
    public PluginInstaller tenantId(String tenantId) {
        // Rejects both null and empty strings, so a global install is made by not calling this
        // method at all.
        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId is empty");
        }
        this.tenantId = tenantId;
        return this;
    }

    @Override
    public Plugin install(ZipInputStream pluginInputStream) {
        try {
            ZipEntry zipEntry = pluginInputStream.getNextEntry();
            while (zipEntry != null) {
                // Directory entries are skipped, so only files become resources.
                if (!zipEntry.isDirectory()) {
                    String entryName = zipEntry.getName();
                    // Reads only the current entry's content; getNextEntry then moves the stream
                    // on to the next entry.
                    byte[] bytes = IoUtil.readInputStream(pluginInputStream, entryName);
                    resources.put(entryName, bytes);
                }
                zipEntry = pluginInputStream.getNextEntry();
            }
        } catch (IOException e) {
            throw new FlowableException("problem reading plugin zip input stream", e);
        }

        // Returns the plugin entity that execute creates and inserts.
        return commandExecutor.execute(this);
    }

    @Override
    public PluginEntity execute(CommandContext commandContext) {
        // An archive with no files, or only directories, fails before any entity is created.
        if (resources.isEmpty()) {
            throw new FlowableIllegalArgumentException("Plugin zip has no resources");
        }

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

        PluginEntityManager pluginEntityManager = engineConfiguration.getEntityManagers().getPluginEntityManager();
        PluginResourceEntityManager pluginResourceEntityManager = engineConfiguration.getEntityManagers().getPluginResourceEntityManager();

        Collection<PluginResourceParser> resourceParsers = engineConfiguration.getPluginResourceParsers();

        // The extra two slots match the at most two palette resources added at the end, one for
        // bpmn and one for cmmn.
        PluginParseContextImpl parseContext = new PluginParseContextImpl(resources.size() + 2);
        for (Map.Entry<String, byte[]> entry : resources.entrySet()) {
            String resourceName = entry.getKey();
            byte[] resourceBytes = entry.getValue();

            // Resources are created here but not inserted yet, because the plugin they belong to
            // is only inserted later.
            PluginResourceEntity resource = pluginResourceEntityManager.create();
            resource.setName(resourceName);
            resource.setBytes(resourceBytes);

            parseContext.addResource(resource);

            // Only the first parser that accepts the name handles the resource, and resources no
            // parser accepts are still stored unchanged. Each parser sees the resource through the
            // current content, which is replaced for every resource.
            for (PluginResourceParser pluginResourceParser : resourceParsers) {
                if (pluginResourceParser.canParse(resourceName)) {

                    parseContext.setCurrentContent(new PluginParseContent(resource));
                    pluginResourceParser.parseResource(parseContext);
                    break;
                }
            }
        }

        // The plugin model is set by a parser, such as the one for .plugin resources. If several
        // resources set it, the last one parsed wins.
        PluginModel pluginModel = parseContext.getPluginModel();
        if (pluginModel == null) {
            throw new FlowableIllegalArgumentException("No plugin resource found in " + resources.keySet());
        }

        String modelKey = pluginModel.getKey();
        String modelVersion = pluginModel.getVersion();

        // The key is checked before the version so that the version error can name the key.
        if (StringUtils.isEmpty(modelKey)) {
            throw new FlowableIllegalArgumentException("No key was found for the plugin");

        } else if (StringUtils.isEmpty(modelVersion)) {
            throw new FlowableIllegalArgumentException("No version was found for plugin " + modelKey);
        }

        PluginVersion pluginVersion = PluginVersion.parse(modelVersion);
        // The duplicate lookup uses the raw version string, while the entity stores the parsed
        // PluginVersion.
        PluginEntity existingPlugin = pluginEntityManager.findPluginByKeyVersionAndTenantId(modelKey, modelVersion, tenantId);

        if (existingPlugin != null) {
            if (tenantId == null) {
                throw new FlowableConflictException("Global plugin with key " + modelKey + " and version " + modelVersion + " is already installed");
            } else {
                throw new FlowableConflictException(
                        "Plugin with key " + modelKey + " and version " + modelVersion + " is already installed in tenant " + tenantId);
            }
        }

        // Looked up before the new plugin is inserted, so the new plugin itself cannot be returned
        // here. It is null when no earlier plugin with this key is found for the tenant.
        PluginEntity latestPlugin = pluginEntityManager.findLatestPluginForTenantByKey(tenantId, modelKey);

        PluginEntity plugin = pluginEntityManager.create();
        plugin.setKey(modelKey);
        plugin.setPluginVersion(pluginVersion);
        plugin.setName(pluginModel.getName());
        plugin.setDescription(pluginModel.getDescription());
        Instant releaseDate = pluginModel.getReleaseDate();
        // A missing release date aborts the install before the plugin or any resource is inserted.
        if (releaseDate == null) {
            throw new FlowableIllegalArgumentException("No release date was found for plugin " + modelKey);
        }
        plugin.setReleaseDate(Date.from(releaseDate));
        // The installation time comes from the command context clock.
        plugin.setInstallationDate(commandContext.getClock().getCurrentTime());
        plugin.setTenantId(tenantId);

        // The plugin is inserted before its resources, and each resource takes its plugin id from
        // it below.
        pluginEntityManager.insert(plugin);

        // Palettes are built only for BPMN and CMMN, and only when parsers added stencils for that
        // type.
        parseStencils(pluginModel, ModelType.bpmn, parseContext);
        parseStencils(pluginModel, ModelType.cmmn, parseContext);

        // At this point the context holds only the archive's own resources. Generated palettes are
        // added later and inserted by their own loop.
        for (PluginResourceEntity resource : parseContext.getResources()) {
            resource.setPluginId(plugin.getId());
            pluginResourceEntityManager.insert(resource);
        }

        // Each palette becomes a generated resource named "<palette id>.palette". It holds UTF-8
        // JSON, with the plugin key as its reference and "palette" as its reference type.
        for (PaletteModel paletteModel : parseContext.getPaletteModels()) {
            ObjectNode paletteNode = engineConfiguration.getPaletteDeployer().getPaletteJsonConverter().convertToJson(paletteModel, objectMapper);

            PluginResourceEntity resource = pluginResourceEntityManager.create();
            resource.setPluginId(plugin.getId());
            resource.setName(paletteModel.getId() + ".palette");
            resource.setBytes(paletteNode.toString().getBytes(StandardCharsets.UTF_8));
            resource.setGenerated(true);
            resource.setReference(pluginModel.getKey());
            resource.setReferenceType("palette");
            pluginResourceEntityManager.insert(resource);

            // The palette resource is added to the context after insert. The context's resource
            // list is not read again in this method.
            parseContext.addResource(resource);
        }

        // With no earlier plugin for this key, there are no latest-version links to update.
        if (latestPlugin != null) {
            boolean isInstalledPluginNewer = isInstalledPluginNewer(latestPlugin, plugin);
            if (isInstalledPluginNewer) {
                // Updates latest-version links using the new plugin's id and the previous latest
                // plugin's id.
                engineConfiguration.getEntityManagers().getPluginLinkEntityManager().bulkUpdateLatestVersionLinks(plugin.getId(), latestPlugin.getId());
            }
        }

        return plugin;
    }

    /**
     * A tenant plugin supersedes a global latest plugin regardless of version. Otherwise the new
     * plugin wins only with a strictly greater version, so installing an equal or lower version
     * leaves the links unchanged.
     */
    protected boolean isInstalledPluginNewer(PluginEntity latestPlugin, PluginEntity plugin) {
        boolean isInstalledPluginNewer;
        if (latestPlugin.isGlobal() && !plugin.isGlobal()) {
            isInstalledPluginNewer = true;
        } else {
            isInstalledPluginNewer = plugin.getPluginVersion().compareTo(latestPlugin.getPluginVersion()) > 0;
        }
        return isInstalledPluginNewer;
    }

    /**
     * Places all stencils of one model type under a single group "<key>-activities", indexed by
     * the plugin's order and titled with its name, and registers a palette holding them. With no
     * stencils for the type, nothing is added.
     */
    protected void parseStencils(PluginModel pluginModel, ModelType scopeType, PluginParseContextImpl parseContext) {
        Collection<Stencil> stencils = parseContext.getStencils(scopeType);
        if (stencils.isEmpty()) {
            return;
        }

        PaletteModel paletteModel = createPaletteModel(pluginModel, scopeType);

        Group group = new Group();
        group.setId(pluginModel.getKey() + "-activities");
        group.setIndex(pluginModel.getOrder());
        group.setTitle(pluginModel.getName());

        // BPMN groups nest under two activity parent groups and CMMN groups under "Tasks"; any
        // other type gets no parent groups.
        if (ModelType.bpmn.matches(scopeType)) {
            group.setParentGroups(List.of("flowable-activities", "flowable-quick-components"));
        } else if (ModelType.cmmn.matches(scopeType)) {
            group.setParentGroups(List.of("Tasks"));
        }

        paletteModel.addGroup(group);

        for (Stencil stencil : stencils) {
            // Each stencil is tagged with the group id before being added to the palette.
            stencil.addGroup(group.getId());
            paletteModel.addStencil(stencil);
        }

        parseContext.addPaletteModel(paletteModel);
    }

    /**
     * The palette id is "<key>-<type>-palette"; for example, key "mail" with bpmn gives
     * "mail-bpmn-palette" when the type prints as "bpmn". BPMN and CMMN each list two palettes to
     * patch, and any other type lists none.
     */
    protected PaletteModel createPaletteModel(PluginModel pluginModel, ModelType scopeType) {
        PaletteModel paletteModel = new PaletteModel();
        paletteModel.setId(pluginModel.getKey() + "-" + scopeType + "-palette");
        List<String> patchPalettes = switch (scopeType) {
            case bpmn -> List.of("flowable-engage-process-palette", "flowable-work-process-palette");
            case cmmn -> List.of("flowable-engage-case-palette", "flowable-work-case-palette");
            default -> Collections.emptyList();
        };
        paletteModel.setPatchPalettes(patchPalettes);
        // The scope type is stored by enum name, while the id above uses the type's string form.
        paletteModel.setScopeType(scopeType.name());

        return paletteModel;
    }

    /**
     * Exposes the resource currently being parsed to a parser. Reads come from the resource's
     * bytes, and setType and setReference write the reference type and reference that are later
     * inserted with it. The class is non-static because asJson uses the installer's objectMapper.
     */
    protected class PluginParseContent implements PluginParseContext.Content {

        protected final PluginResourceEntity resource;

        protected PluginParseContent(PluginResourceEntity resource) {
            this.resource = resource;
        }

        @Override
        public JsonNode asJson() {
            try {
                // Parses the bytes again on every call. Malformed JSON becomes a FlowableException
                // naming the resource.
                return objectMapper.readTree(resource.getBytes());
            } catch (IOException e) {
                throw new FlowableException("Failed to read json for resource " + resource.getName(), e);
            }
        }

        @Override
        public byte[] asByteArray() {
            return resource.getBytes();
        }

        @Override
        public String getResourceName() {
            return resource.getName();
        }

        @Override
        public void setType(String type) {
            resource.setReferenceType(type);
        }

        @Override
        public void setReference(String reference) {
            resource.setReference(reference);
        }
    }

    /**
     * Mutable state shared during one execute. Parsers set the model and add stencils, while the
     * installer adds resources and palettes and reads everything back afterwards.
     */
    protected static class PluginParseContextImpl implements PluginParseContext {

        /**
         * Replaced before each parser call, and null until the first resource is parsed.
         */
        protected Content currentContent;

        /**
         * Stays null until a parser sets it; execute treats null as an archive without a plugin
         * resource.
         */
        protected PluginModel pluginModel;
        protected final Map<ModelType, Collection<Stencil>> stencils = new EnumMap<>(ModelType.class);
        protected final Collection<PaletteModel> paletteModels = new ArrayList<>();
        protected final Collection<PluginResourceEntity> resources;

        protected PluginParseContextImpl(int numberOfResources) {
            resources = new ArrayList<>(numberOfResources);
        }

        @Override
        public Content getContent() {
            return currentContent;
        }

        public PluginModel getPluginModel() {
            return pluginModel;
        }

        @Override
        public void setPluginModel(PluginModel pluginModel) {
            this.pluginModel = pluginModel;
        }

        public Map<ModelType, Collection<Stencil>> getStencils() {
            return stencils;
        }

        public Collection<Stencil> getStencils(ModelType modelType) {
            // Returns an empty immutable list for a type with no stencils, so callers can test
            // isEmpty without a null check.
            return stencils.getOrDefault(modelType, Collections.emptyList());
        }

        @Override
        public void addStencil(ModelType modelType, Stencil stencil) {
            // Creates the list for a model type on first use and keeps stencils in the order
            // parsers add them.
            stencils.computeIfAbsent(modelType, k -> new ArrayList<>()).add(stencil);
        }

        public Collection<PluginResourceEntity> getResources() {
            return resources;
        }

        protected void addResource(PluginResourceEntity resource) {
            this.resources.add(resource);
        }

        public Collection<PaletteModel> getPaletteModels() {
            return paletteModels;
        }

        protected void addPaletteModel(PaletteModel paletteModel) {
            this.paletteModels.add(paletteModel);
        }

        protected void setCurrentContent(Content currentContent) {
            this.currentContent = currentContent;
        }
    }

}
