/*
 * Resolves which palette definition and palette model a design model uses. A model's stored
 * palette key is first looked up in the palette repository for its tenant. If that key is empty,
 * one of the legacy ids, or not found, the ordered key list for the model type is tried, and the
 * first definition found wins; otherwise the result is null. Palette models come from the
 * PaletteSession of a command context, reusing the active context or else running a command
 * through the engine's executor. A migration helper rewrites legacy keys on a model entity to the
 * resolved definition's key and category.
 */
package com.jalvibex.design.engine.impl.util;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.palette.PaletteSession;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.model.PaletteModel;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.context.Context;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class PaletteUtil {

    /**
     * Ordered candidate palette keys per model type, filled once by the static block; list order
     * (engage, then work, then core) is the priority used by the fallback lookup, and a type with
     * no entry here counts as having no palette support.
     */
    public static final Map<ModelType, List<String>> modelTypeToPaletteKeys = new EnumMap<>(ModelType.class);

    /**
     * The old palette ids that were used in the database, but have been replaced by the palette definitions.
     * When resolving the palette definition key for a model, this will be used to determine whether the old palette is referenced.
     * We can then fall back to the default palette key for the given model type.
     */
    private static final Set<String> OLD_PALETTE_MAPPINGS = Set.of(
        "flowable-process-palette",
        "flowable-case-palette",
        "flowable-form-palette",
        "flowable-page-palette",
        "flowable-drd-palette"
    );

    private static final String PALETTE_DEFINITION_CATEGORY_ENGAGE = "engage";
    private static final String PALETTE_DEFINITION_CATEGORY_WORK = "work";
    private static final String PALETTE_DEFINITION_CATEGORY_CORE = "core";

    /**
     * New designs default to the engage category; the list below keeps the remaining two
     * categories in the order work, then core.
     */
    public static final String DEFAULT_DESIGN_PALETTE_DEFINITION_CATEGORY = PALETTE_DEFINITION_CATEGORY_ENGAGE;

    public static final List<String> FALLBACK_PALETTE_DEFINITION_CATEGORIES = Arrays.asList(
        PALETTE_DEFINITION_CATEGORY_WORK,
        PALETTE_DEFINITION_CATEGORY_CORE
    );

    static {
        modelTypeToPaletteKeys.put(ModelType.bpmn, Arrays.asList(
            "flowable-engage-process-palette",
            "flowable-work-process-palette",
            "flowable-core-process-palette"
        ));
        modelTypeToPaletteKeys.put(ModelType.cmmn, Arrays.asList(
            "flowable-engage-case-palette",
            "flowable-work-case-palette",
            "flowable-core-case-palette"
        ));
        modelTypeToPaletteKeys.put(ModelType.form, Arrays.asList(
            "flowable-engage-form-palette",
            "flowable-work-form-palette",
            "flowable-core-form-palette"
        ));
        // Page models have no core key, so a page fallback performs at most two repository
        // lookups.
        modelTypeToPaletteKeys.put(ModelType.page, Arrays.asList(
            "flowable-engage-page-palette",
            "flowable-work-page-palette"
        ));
        modelTypeToPaletteKeys.put(ModelType.decisionService, Arrays.asList(
            "flowable-engage-drd-palette",
            "flowable-work-drd-palette",
            "flowable-core-drd-palette"
        ));
        // Agent models have a single candidate, so a missing work agent palette makes fallback
        // return null at once.
        modelTypeToPaletteKeys.put(ModelType.agent, List.of(
            "flowable-work-agent-palette"
        ));
    }

    /**
     * True only for the six types registered in the static block.
     */
    public static boolean supportsPalette(ModelType modelType) {
        return modelTypeToPaletteKeys.containsKey(modelType);
    }

    /**
     * Uses the model's own stored key, type and tenant.
     */
    public static PaletteDefinition getPaletteDefinition(BaseModel model, PaletteRepositoryService paletteRepositoryService) {
        return getPaletteDefinition(model.getPaletteDefinitionKey(), model.getModelType(), model.getTenantId(), paletteRepositoryService);
    }

    public static PaletteDefinition getPaletteDefinition(String paletteKey, ModelType modelType, String tenantId, PaletteRepositoryService paletteRepositoryService) {
        // An empty or legacy key skips the direct lookup; for example "flowable-case-palette" on a
        // cmmn model goes straight to trying the engage, work and core case keys in turn.
        if (StringUtils.isNotEmpty(paletteKey) && !OLD_PALETTE_MAPPINGS.contains(paletteKey)) {
            PaletteDefinition definition = paletteRepositoryService.getPaletteDefinitionByKeyAndTenantId(paletteKey, tenantId);
            if (definition != null) {
                return definition;
            }
        }
        // Also reached when the direct lookup found nothing; the original key is passed on so the
        // fallback loop does not query it a second time.
        return getPaletteDefinitionUsingFallback(paletteKey, modelType, tenantId, paletteRepositoryService);
    }

    private static PaletteDefinition getPaletteDefinitionUsingFallback(String providedPaletteKey, ModelType modelType, String tenantId, PaletteRepositoryService paletteRepositoryService) {
        List<String> fallbackPaletteKeys = modelTypeToPaletteKeys.get(modelType);
        if (fallbackPaletteKeys == null) {
            // Only reached after a failed or skipped direct lookup, so a model of an unregistered
            // type whose key resolves directly still succeeds without throwing.
            throw new FlowableIllegalArgumentException("Model type " + modelType + " does not have palette support");
        }

        for (String fallbackPaletteKey : fallbackPaletteKeys) {
            // Example: a bpmn model keyed "flowable-engage-process-palette" that was not found
            // directly skips that entry and tries the work key, then the core key.
            if (Objects.equals(providedPaletteKey, fallbackPaletteKey)) {
                // No need to check the fallback for the default if it was already used in the first place
                continue;
            }

            PaletteDefinition fallbackPaletteDefinition = paletteRepositoryService.getPaletteDefinitionByKeyAndTenantId(fallbackPaletteKey, tenantId);
            if (fallbackPaletteDefinition != null) {
                return fallbackPaletteDefinition;
            }
        }

        // No candidate exists for this tenant, so callers of either public lookup must handle
        // null.
        return null;
    }
    
    /**
     * Reusing the active command context keeps the lookup inside the current command and its
     * PaletteSession; without one, a new command is executed just for this lookup.
     */
    public static PaletteModel getPaletteModel(BaseModel model, DesignEngineConfiguration engineConfiguration) {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext != null) {
            return getPaletteModel(model, commandContext);
        } else {
            return engineConfiguration.getCommandExecutor().execute(c -> {
                return getPaletteModel(model, c);
            });
        }
    }
    
    public static PaletteModel getPaletteModel(BaseModel model, CommandContext commandContext) {
        // Delegates the model lookup to the PaletteSession held by the given context.
        return commandContext.getSession(PaletteSession.class).getPaletteModel(model);
    }
    
    /**
     * Same context reuse as the model-based variant, but resolves from an explicit key, model type
     * and workspace.
     */
    public static PaletteModel getPaletteModel(String paletteDefinitionKey, ModelType modelType, Workspace workspace, DesignEngineConfiguration engineConfiguration) {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext != null) {
            return getPaletteModel(paletteDefinitionKey, modelType, workspace, commandContext);
        } else {
            return engineConfiguration.getCommandExecutor().execute(c -> {
                return getPaletteModel(paletteDefinitionKey, modelType, workspace, c);
            });
        }
    }

    public static PaletteModel getPaletteModel(String paletteDefinitionKey, ModelType modelType, Workspace workspace, CommandContext commandContext) {
        return commandContext.getSession(PaletteSession.class).getPaletteModel(paletteDefinitionKey, modelType, workspace);
    }

    /**
     * Returns true for "work", "engage" and null; "core" and any other string give false.
     */
    public static boolean isEnterprisePaletteCategory(String category) {
        return PALETTE_DEFINITION_CATEGORY_WORK.equals(category) || PALETTE_DEFINITION_CATEGORY_ENGAGE.equals(category) || category == null;
    }

    /**
     * Acts only on legacy keys; null and non-legacy keys leave the model untouched.
     */
    public static void changePaletteDefinitionKeyIfNeeded(Model model, PaletteRepositoryService paletteRepositoryService) {
        String paletteDefinitionKey = model.getPaletteDefinitionKey();
        if (paletteDefinitionKey != null && OLD_PALETTE_MAPPINGS.contains(paletteDefinitionKey)) {
            // Because the key is legacy, this lookup skips the direct query and resolves purely
            // through the model type's fallback list.
            PaletteDefinition paletteDefinition = PaletteUtil.getPaletteDefinition(model, paletteRepositoryService);
            // The model is changed only when a definition was found under a different key; the
            // casts require the passed Model to be a ModelEntity.
            if (paletteDefinition != null && !Objects.equals(paletteDefinitionKey, paletteDefinition.getKey())) {
                ((ModelEntity) model).setPaletteDefinitionKey(paletteDefinition.getKey());
                ((ModelEntity) model).setPaletteDefinitionCategory(paletteDefinition.getCategory());
            }
        }
    }
}
