/*
 * Deploys palette definitions from the resources of a deployment. JSON resources (.palette,
 * .palette.json) and XML resources (.palette.xml) are parsed into palette models and sorted into
 * templates, patches and deployable palettes. Deployable palettes are then ordered so that each
 * parent comes before its children. Each one is merged with its parent template and its patch
 * palettes by the extension service, and the merged model is written back so that later children
 * extend the merged parent. New deployments insert a versioned definition entity, while reloaded
 * ones look up the stored entity; both paths cache it and dispatch one event listing every
 * deployed model.
 */
package com.jalvibex.design.engine.impl.deployer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.impl.event.PaletteEventBuilder;
import com.jalvibex.design.engine.impl.persistence.deploy.PaletteDefinitionCacheEntry;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDefinitionEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDefinitionEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDeploymentEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.converter.json.PaletteJsonConverter;
import com.jalvibex.palette.converter.xml.PaletteXmlConverter;
import com.jalvibex.palette.model.PaletteExtensionService;
import com.jalvibex.palette.model.PaletteExtensionServiceImpl;
import com.jalvibex.palette.model.PaletteModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.repository.EngineDeployment;
import org.flowable.common.engine.api.repository.EngineResource;
import org.flowable.common.engine.impl.EngineDeployer;
import org.flowable.common.engine.impl.persistence.deploy.DeploymentCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-deployment state: the only instance fields are the converters and the extension
 * service, and every working map lives inside deploy, so one instance can process successive
 * deployments.
 */
public class PaletteDeployer implements EngineDeployer {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaletteDeployer.class);

    /**
     * A patch target named by a legacy key is redirected to its current key before grouping, so
     * the patch still attaches to the current palette; keys not in the map pass through unchanged.
     */
    protected static final Map<String, String> OLD_PALETTE_KEY_TO_NEW_PALETTE_KEY_MAPPING = new HashMap<>();

    public static final String SUFFIX_PALETTE = ".palette";
    public static final String SUFFIX_PALETTE_JSON = ".palette.json";
    public static final String SUFFIX_PALETTE_XML = ".palette.xml";

    /**
     * A name ending in either suffix is read as JSON, so a bare .palette file is JSON, while
     * .palette.xml matches neither suffix because it ends in .xml.
     */
    public static final String[] PALETTE_RESOURCE_SUFFIXES = new String[]{SUFFIX_PALETTE, SUFFIX_PALETTE_JSON};
    public static final String[] PALETTE_XML_RESOURCE_SUFFIXES = new String[]{SUFFIX_PALETTE_XML};
    
    /**
     * Name endings that fix the scope type of an XML palette that declares none; see
     * getPaletteScopeTypeFromResourceName.
     */
    protected static final String PROCESS_PALETTE = "process.palette.xml";
    protected static final String FORM_PALETTE = "form.palette.xml";
    protected static final String PAGE_PALETTE = "page.palette.xml";
    protected static final String CASE_PALETTE = "case.palette.xml";

    static {
        OLD_PALETTE_KEY_TO_NEW_PALETTE_KEY_MAPPING.put("edoras-one-case-palette", "flowable-case-palette");
    }

    /**
     * Replaceable through the setters below; deploy uses whichever instances are set when it runs.
     */
    protected PaletteXmlConverter paletteXmlConverter = new PaletteXmlConverter();
    protected PaletteJsonConverter paletteJsonConverter = new PaletteJsonConverter();
    protected PaletteExtensionService paletteExtensionService = new PaletteExtensionServiceImpl();

    /**
     * Expects the deployment to be a PaletteDeploymentEntity, since it is cast to one for each
     * palette deployed; a resource whose name matches neither suffix set is skipped.
     */
    @Override
    public void deploy(EngineDeployment deployment, Map<String, Object> deploymentSettings) {
        LOGGER.debug("Processing deployment {}", deployment.getName());

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration();
        PaletteDefinitionEntityManager paletteDefinitionEntityManager = engineConfiguration.getEntityManagers().getPaletteDefinitionEntityManager();
        ObjectMapper objectMapper = engineConfiguration.getObjectMapper();
        
        List<PaletteModel> palettesToDeploy = new ArrayList<>();
        Map<String, String> paletteIdToResourceName = new HashMap<>();
        // Patch palettes grouped by the key of the palette they patch; a patch that lists several
        // keys appears in each of those groups.
        Map<String, List<PaletteModel>> extensionPalettes = new HashMap<>();
        // Parents a palette may extend: true templates plus every ordinary palette, whose entry is
        // later replaced by its merged model.
        Map<String, PaletteModel> templatePalettes = new HashMap<>();

        for (EngineResource resource : deployment.getResources().values()) {
            PaletteModel paletteModel = null;
            String resourceName = resource.getName();
            
            if (isPaletteJsonResource(resourceName)) {
                LOGGER.debug("Processing Palette json resource {}", resourceName);
                try {
                    // Any read failure aborts the whole deployment as an unchecked exception that
                    // names the resource.
                    paletteModel = paletteJsonConverter.convertToModel(objectMapper.readTree(resource.getBytes()));

                } catch (IOException e) {
                    throw new UncheckedIOException("Failed to read resource " + resourceName, e);
                }

            } else if (isPaletteXmlResource(resourceName)) {
                LOGGER.debug("Processing Palette XML resource {}", resourceName);
                paletteModel = paletteXmlConverter.convertToPaletteModel(() -> new ByteArrayInputStream(resource.getBytes()));
                // An XML palette without a scope type takes it from its file name, which throws
                // when the name ends in none of the four known patterns.
                if (paletteModel.getScopeType() == null) {
                    paletteModel.setScopeType(getPaletteScopeTypeFromResourceName(resourceName));
                }
            }
            
            if (paletteModel != null) {
                List<String> patchPalettes = paletteModel.getPatchPalettes();
                paletteIdToResourceName.put(paletteModel.getId(), resourceName);

                // Templates are kept only as parents and are never deployed themselves; palettes
                // with patch targets are only merged into those targets, never deployed on their
                // own.
                if (Boolean.TRUE.equals(paletteModel.getTemplate())) {
                    templatePalettes.put(paletteModel.getId(), paletteModel);

                } else if (patchPalettes != null && !patchPalettes.isEmpty()) {
                    for (String patchPalette : patchPalettes) {
                        String patchPaletteKey = OLD_PALETTE_KEY_TO_NEW_PALETTE_KEY_MAPPING.getOrDefault(patchPalette, patchPalette);
                        extensionPalettes.computeIfAbsent(patchPaletteKey, key -> new ArrayList<>()).add(paletteModel);
                    }

                } else {
                    palettesToDeploy.add(paletteModel);
                    templatePalettes.put(paletteModel.getId(), paletteModel);
                }
            }
        }

        // Order of definitions should be such that first all super definitions get processed, then the lower ones.
        // This is needed to be able to 'extend' all definitions based on their parent when they are parsed.
        Collection<PaletteModel> deployedPaletteModels = new ArrayList<>(palettesToDeploy.size());
        List<PaletteModel> orderedPalettesToDeploy = new ArrayList<>(palettesToDeploy.size());
        // Root palettes, those without a parent, go first in resource order.
        orderedPalettesToDeploy.addAll(palettesToDeploy.stream().filter(palette -> palette.getSuperId() == null).collect(Collectors.toList()));
        Set<String> orderedPaletteKeys = orderedPalettesToDeploy.stream().map(PaletteModel::getId).collect(Collectors.toSet());
        // Each pass adds every palette whose parent is already ordered or is a true template.
        // Example: root A, with C extending B and B extending A, listed as C then B. The first
        // pass adds only B, because C's parent is not yet ordered when C is checked, and the
        // second pass adds C.
        while (orderedPalettesToDeploy.size() != palettesToDeploy.size()) {
            boolean added = false;
            for (PaletteModel paletteModel : palettesToDeploy) {
                String superId = paletteModel.getSuperId();
                String paletteDefinitionKey = paletteModel.getId();
                
                // Ordinary palettes also sit in templatePalettes, so the second test checks the
                // template flag to accept only true templates there; an ordinary parent must
                // already be ordered.
                boolean parentPaletteDeployed = orderedPaletteKeys.contains(superId) ||
                                                templatePalettes.containsKey(superId) && Boolean.TRUE.equals(templatePalettes.get(superId).getTemplate());
                if (superId != null && !orderedPaletteKeys.contains(paletteDefinitionKey) && parentPaletteDeployed) {
                    orderedPalettesToDeploy.add(paletteModel);
                    orderedPaletteKeys.add(paletteDefinitionKey);
                    added = true;
                }
            }
            
            // A pass that adds nothing means the remaining palettes can never be ordered, so the
            // loop would not end without this exit.
            if (!added) {
                // All definitions should have been treated. Otherwise, there is one which doesn't have its parent in the deployment.
                Set<String> keysNotYetOrdered = palettesToDeploy.stream().map(PaletteModel::getId).filter(id -> !orderedPaletteKeys.contains(id)).collect(Collectors.toSet());
                // Raised both for cycles and for a parent that is absent from the deployment; the
                // listed keys are those still unordered.
                throw new FlowableException("Could not order the palette definitions, this most likely means you have a cyclic dependency between definitions. Problematic palette: " + String.join(",", keysNotYetOrdered));
            }
        }

        // Deploy the ordered list
        for (PaletteModel basePalette : orderedPalettesToDeploy) {
            String extendsPaletteId = basePalette.getSuperId();
            // Patches are matched by the base palette's own id, so patches that target a template
            // or a palette absent from the deployment are never applied.
            List<PaletteModel> basePaletteExtensions = extensionPalettes.getOrDefault(basePalette.getId(), Collections.emptyList());
            PaletteModel paletteToDeploy;
            
            if (extendsPaletteId != null) {
                if (!templatePalettes.containsKey(extendsPaletteId)) {
                    throw new FlowableException("Palette to deploy " + basePalette.getId() + " uses palette " + extendsPaletteId + " as a template. However, such palette does not exist in the deployment.");
                } else {
                    // The parent entry may be a merged model stored earlier in this loop, and the
                    // ordering puts any ordinary parent before its children.
                    paletteToDeploy = paletteExtensionService.createPaletteModel(templatePalettes.get(extendsPaletteId), basePalette, basePaletteExtensions);
                }
                
            } else {
                paletteToDeploy = paletteExtensionService.createPaletteModel(basePalette, basePaletteExtensions);
            }

            // Writing the merged model back lets later children inherit this palette's patches and
            // its own parent's content; true templates are not replaced here, since they are never
            // deployed.
            if (templatePalettes.containsKey(paletteToDeploy.getId())) {
                templatePalettes.put(paletteToDeploy.getId(), paletteToDeploy);
            }

            PaletteDeploymentEntity paletteDeploymentEntity = (PaletteDeploymentEntity) deployment;
            // A new deployment inserts fresh definitions; otherwise the deployment is being
            // reloaded and only the cache is rebuilt from rows already stored.
            if (deployment.isNew()) {
                createPaletteDefinition(paletteToDeploy, paletteDeploymentEntity, paletteDefinitionEntityManager, engineConfiguration);

            } else {
                updateCaching(paletteToDeploy, (PaletteDeploymentEntity) deployment, engineConfiguration);
            }

            deployedPaletteModels.add(paletteToDeploy);
        }

        // Fired once per deployment, after every palette has been stored or cached; with no
        // deployable palettes the list is empty.
        engineConfiguration.getEventDispatcher().dispatchEvent(PaletteEventBuilder.createPalettesDeployedEvent(deployedPaletteModels), "cfg.designEngine");
    }

    /**
     * Inserts a definition one version above the latest one with the same key in the deployment's
     * tenant, starting at 1; for example, if version 3 exists, the new row gets version 4.
     */
    protected void createPaletteDefinition(PaletteModel paletteModel, PaletteDeploymentEntity deployment,
                                         PaletteDefinitionEntityManager paletteDefinitionEntityManager, DesignEngineConfiguration engineConfiguration) {
        PaletteDefinitionEntity latestPaletteDefinition = getMostRecentVersionOfPaletteDefinition(paletteModel, deployment.getTenantId(), paletteDefinitionEntityManager);

        // Determine version
        int version = 1;
        if (latestPaletteDefinition != null) {
            version = latestPaletteDefinition.getVersion() + 1;
        }

        PaletteDefinitionEntity newPaletteDefinition = paletteDefinitionEntityManager.create();
        newPaletteDefinition.setVersion(version);
        if (engineConfiguration.isUsePrefixId()) {
            // With prefixing on, the id is the entity's prefix followed by the generated id.
            newPaletteDefinition.setId(newPaletteDefinition.getIdPrefix() + engineConfiguration.getIdGenerator().getNextId());
        } else {
            newPaletteDefinition.setId(engineConfiguration.getIdGenerator().getNextId());
        }

        newPaletteDefinition.setKey(paletteModel.getId()); // This is the id in the PaletteModel
        newPaletteDefinition.setName(paletteModel.getTitle());
        newPaletteDefinition.setDescription(paletteModel.getDescription());
        newPaletteDefinition.setScopeType(paletteModel.getScopeType());
        newPaletteDefinition.setCategory(paletteModel.getCategory());
        newPaletteDefinition.setTenantId(deployment.getTenantId());
        newPaletteDefinition.setDeploymentId(deployment.getId());
        paletteDefinitionEntityManager.insert(newPaletteDefinition);

        // Caches the definition under its new id and records it as an artifact of this deployment.
        updateCachingAndArtifacts(newPaletteDefinition, paletteModel, deployment, engineConfiguration);
    }

    /**
     * Maps a palette scope type to a model type, ignoring case, with drd mapping to
     * decisionService; any other value, including null, throws.
     */
    protected ModelType scopeTypeToModelType(String scopeType) {
        if ("bpmn".equalsIgnoreCase(scopeType)) {
            return ModelType.bpmn;
        } else if ("cmmn".equalsIgnoreCase(scopeType)) {
            return ModelType.cmmn;
        } else if ("form".equalsIgnoreCase(scopeType)) {
            return ModelType.form;
        } else if ("drd".equalsIgnoreCase(scopeType)) {
            return ModelType.decisionService;
        } else if ("page".equalsIgnoreCase(scopeType)) {
            return ModelType.page;
        }
        throw new FlowableIllegalArgumentException("Invalid scope type for palette definition: " + scopeType);
    }
    
    /**
     * Used when a deployment is reloaded: the definition stored for this deployment and palette
     * key is looked up rather than created, and then cached.
     */
    protected void updateCaching(PaletteModel paletteModel, PaletteDeploymentEntity deployment, DesignEngineConfiguration engineConfiguration) {
        PaletteDefinitionEntityManager paletteDefinitionEntityManager = engineConfiguration.getEntityManagers().getPaletteDefinitionEntityManager();
        PaletteDefinitionEntity paletteDefinitionEntity = getPersistedInstanceOfPaletteDefinition(paletteModel.getId(),
                                                                                                            deployment.getId(), deployment.getTenantId(), paletteDefinitionEntityManager);
        updateCachingAndArtifacts(paletteDefinitionEntity, paletteModel, deployment, engineConfiguration);
    }

    protected PaletteDefinitionEntity getMostRecentVersionOfPaletteDefinition(PaletteModel paletteDefinitionModel, String tenantId,
                                                                            PaletteDefinitionEntityManager paletteDefinitionEntityManager) {
        PaletteDefinitionEntity existingPaletteDefinition = null;
        // A null or empty tenant id is treated as no tenant, so the lookup by key alone is used.
        if (tenantId != null && !tenantId.equals("")) {
            existingPaletteDefinition = paletteDefinitionEntityManager.findLatestPaletteDefinitionByKeyAndTenantId(paletteDefinitionModel.getId(), tenantId);
        } else {
            existingPaletteDefinition = paletteDefinitionEntityManager.findLatestPaletteDefinitionByKey(paletteDefinitionModel.getId());
        }
        return existingPaletteDefinition;
    }
    
    /**
     * Builds the cache entry from the entity, the merged model and its JSON form, converted with
     * the engine's object mapper, and stores it under the definition id before attaching the
     * entity to the deployment.
     */
    protected void updateCachingAndArtifacts(PaletteDefinitionEntity paletteDefinition, PaletteModel paletteModel, PaletteDeploymentEntity deployment, DesignEngineConfiguration engineConfiguration) {
        DeploymentCache<PaletteDefinitionCacheEntry> paletteDefinitionCache = engineConfiguration.getPaletteDefinitionCache();
        ObjectNode paletteModelJsonNode = paletteJsonConverter.convertToJson(paletteModel, engineConfiguration.getObjectMapper());
        PaletteDefinitionCacheEntry cacheEntry = new PaletteDefinitionCacheEntry(paletteDefinition, paletteModel, paletteModelJsonNode);

        paletteDefinitionCache.add(paletteDefinition.getId(), cacheEntry);
        deployment.addDeployedArtifact(paletteDefinition);
    }
    
    /**
     * Same tenant rule as getMostRecentVersionOfPaletteDefinition, but narrowed to a single
     * deployment.
     */
    protected PaletteDefinitionEntity getPersistedInstanceOfPaletteDefinition(String key, String deploymentId,
                                                                            String tenantId, PaletteDefinitionEntityManager paletteDefinitionEntityManager) {
        PaletteDefinitionEntity persistedPaletteDefinitionEntity;
        if (tenantId != null && !"".equals(tenantId)) {
            persistedPaletteDefinitionEntity = paletteDefinitionEntityManager.findPaletteDefinitionByDeploymentAndKeyAndTenantId(deploymentId, key, tenantId);
        } else {
            persistedPaletteDefinitionEntity = paletteDefinitionEntityManager.findPaletteDefinitionByDeploymentAndKey(deploymentId, key);
        }
        return persistedPaletteDefinitionEntity;
    }
    
    public void undeploy(EngineDeployment parentDeployment, boolean cascade) {

    }
    
    public PaletteXmlConverter getPaletteXmlConverter() {
        return paletteXmlConverter;
    }
    
    public void setPaletteXmlConverter(PaletteXmlConverter paletteXmlConverter) {
        this.paletteXmlConverter = paletteXmlConverter;
    }
    
    public PaletteJsonConverter getPaletteJsonConverter() {
        return paletteJsonConverter;
    }
    
    public void setPaletteJsonConverter(PaletteJsonConverter paletteJsonConverter) {
        this.paletteJsonConverter = paletteJsonConverter;
    }
    
    public PaletteExtensionService getPaletteExtensionService() {
        return paletteExtensionService;
    }
    
    public void setPaletteExtensionService(PaletteExtensionService paletteExtensionService) {
        this.paletteExtensionService = paletteExtensionService;
    }
    
    /**
     * Returns true on the first matching suffix; a null name throws a NullPointerException from
     * endsWith.
     */
    public static boolean isPaletteJsonResource(String resourceName) {
        for (String suffix : PaletteDeployer.PALETTE_RESOURCE_SUFFIXES) {
            if (resourceName.endsWith(suffix)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Only .palette.xml counts as XML; deploy checks JSON first, and the two suffix sets cannot
     * both match one name.
     */
    public static boolean isPaletteXmlResource(String resourceName) {
        for (String suffix : PaletteDeployer.PALETTE_XML_RESOURCE_SUFFIXES) {
            if (resourceName.endsWith(suffix)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Matches on the end of the name, so my-process.palette.xml also yields bpmn; case.palette.xml
     * yields cmmn, and any other name throws.
     */
    public static String getPaletteScopeTypeFromResourceName(String resourceName) {
        if (resourceName.endsWith(PROCESS_PALETTE)) {
            return "bpmn";
            
        } else if (resourceName.endsWith(FORM_PALETTE)) {
            return "form";
            
        } else if (resourceName.endsWith(PAGE_PALETTE)) {
            return "page";
            
        } else if (resourceName.endsWith(CASE_PALETTE)) {
            return "cmmn";
        }
        
        throw new FlowableIllegalArgumentException("Cannot determine palette type for resource " + resourceName);
    }
}
