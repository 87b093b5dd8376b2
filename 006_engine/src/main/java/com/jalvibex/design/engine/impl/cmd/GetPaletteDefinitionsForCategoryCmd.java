/*
 * Lists the latest version of each palette definition in one category and scope type for a tenant.
 * When fallback to the default tenant is enabled, the list is topped up with definitions from the
 * default tenant. Results are merged by key, with the tenant's own definitions taking precedence
 * over default-tenant ones. The merged list is sorted by display name.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.api.repository.PaletteDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetPaletteDefinitionsForCategoryCmd extends AbstractNeedsPaletteDefinitionCmd implements Command<List<PaletteDefinition>> {

    /**
     * Sorts case-insensitively by name, and uses the key when the name is null, empty or only
     * whitespace; for example the names beta, null with key Alpha, and Gamma sort as Alpha, beta,
     * Gamma.
     */
    protected final Comparator<PaletteDefinition> PALETTE_DEFINITION_COMPARATOR =
            Comparator.comparing(paletteDefinition -> StringUtils.defaultIfBlank(paletteDefinition.getName(), paletteDefinition.getKey()), String.CASE_INSENSITIVE_ORDER);

    protected String category;
    protected String scopeType;
    protected String tenantId;

    public GetPaletteDefinitionsForCategoryCmd(String category, String scopeType, String tenantId) {
        this.category = category;
        this.scopeType = scopeType;
        this.tenantId = tenantId;
    }

    @Override
    public List<PaletteDefinition> execute(CommandContext commandContext) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        List<PaletteDefinition> paletteDefinitions = engineConfiguration.getPaletteRepositoryService().createPaletteDefinitionQuery()
                .category(category)
                .scopeType(scopeType)
                .tenantId(tenantId)
                .latestVersion()
                .list();

        // Keyed by definition key, so each key appears once; if the tenant query returns two
        // definitions with the same key, the later one replaces the earlier.
        Map<String, PaletteDefinition> paletteDefinitionMap = new HashMap<>();
        for (PaletteDefinition paletteDefinition : paletteDefinitions) {
            paletteDefinitionMap.put(paletteDefinition.getKey(), paletteDefinition);
        }

        // The default-tenant query reuses the category and scope type, and the scope type is also
        // passed to the default tenant provider.
        if (engineConfiguration.isFallbackToDefaultTenant()) {
            List<PaletteDefinition> defaultPaletteDefinitions = engineConfiguration.getPaletteRepositoryService().createPaletteDefinitionQuery()
                    .category(category)
                    .scopeType(scopeType)
                    .tenantId(engineConfiguration.getDefaultTenantProvider().getDefaultTenant(tenantId, scopeType, null))
                    .latestVersion()
                    .list();

            for (PaletteDefinition defaultPaletteDefinition : defaultPaletteDefinitions) {
                // we only need to add palette definitions without keys of tenant
                if (!paletteDefinitionMap.containsKey(defaultPaletteDefinition.getKey())) {
                    paletteDefinitionMap.put(defaultPaletteDefinition.getKey(), defaultPaletteDefinition);
                }
            }
        }

        // HashMap values come out in no set order, so the sort is what gives callers a stable
        // order by name.
        List<PaletteDefinition> finalPaletteDefinitions = new ArrayList<>(paletteDefinitionMap.values());
        finalPaletteDefinitions.sort(PALETTE_DEFINITION_COMPARATOR);
        return finalPaletteDefinitions;
    }
}
