package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDefinitionEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.api.repository.PaletteDefinition;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class AbstractNeedsPaletteDefinitionCmd {

    protected PaletteDefinition resolveRequiredPaletteDefinition(CommandContext commandContext, String definitionId, String definitionKey, String tenantId) {
        return resolvePaletteDefinition(commandContext, definitionId, definitionKey, tenantId, true);
    }

    protected PaletteDefinition resolveOptionalPaletteDefinition(CommandContext commandContext, String definitionId, String definitionKey, String tenantId) {
        return resolvePaletteDefinition(commandContext, definitionId, definitionKey, tenantId, false);
    }

    /**
     * An id wins over a key; when neither is given this throws even if the definition is optional.
     * Key lookups return the latest version. With required false, a miss returns null instead of
     * throwing.
     */
    protected PaletteDefinition resolvePaletteDefinition(CommandContext commandContext, String definitionId, String definitionKey, String tenantId, boolean required) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        PaletteDefinitionEntityManager definitionEntityManager = engineConfiguration.getEntityManagers().getPaletteDefinitionEntityManager();
        PaletteDefinition definition = null;

        if (definitionId != null) {
            definition = definitionEntityManager.findById(definitionId);

            if (definition == null && required) {
                throw new FlowableObjectNotFoundException("No palette definition found for id = '" + definitionId + "'", PaletteDefinition.class);
            }

        } else if (definitionKey != null) {
            // An empty tenant id is treated like no tenant at all.
            if (tenantId != null && (!"".equals(tenantId))) {
                definition = definitionEntityManager.findLatestPaletteDefinitionByKeyAndTenantId(definitionKey, tenantId);

                if (definition == null && engineConfiguration.isFallbackToDefaultTenant()) {
                    String defaultTenantValue = engineConfiguration.getDefaultTenantProvider().getDefaultTenant(tenantId, "palette", definitionKey);
                    
                    // When the default tenant equals the requested tenant, that lookup has already
                    // failed, so it is not repeated.
                    if (!tenantId.equals(defaultTenantValue)) {
                        // An empty default tenant value means a key-only lookup across tenants.
                        if (StringUtils.isNotEmpty(defaultTenantValue)) {
                            definition = definitionEntityManager.findLatestPaletteDefinitionByKeyAndTenantId(definitionKey, defaultTenantValue);

                        } else {
                            definition = definitionEntityManager.findLatestPaletteDefinitionByKey(definitionKey);
                        }
                    }
                }

                if (definition == null && required) {
                    throw new FlowableObjectNotFoundException("Palette definition not found");
                }

            } else {
                // With no tenant, a key-only lookup comes first and the default tenant is only
                // tried after it misses.
                definition = definitionEntityManager.findLatestPaletteDefinitionByKey(definitionKey);
                
                if (definition == null && engineConfiguration.isFallbackToDefaultTenant()) {
                    // tenantId is null or empty here.
                    String defaultTenantValue = engineConfiguration.getDefaultTenantProvider().getDefaultTenant(tenantId, "palette", definitionKey);

                    if (StringUtils.isNotEmpty(defaultTenantValue)) {
                        definition = definitionEntityManager.findLatestPaletteDefinitionByKeyAndTenantId(definitionKey, defaultTenantValue);
                    }
                }
                
                if (definition == null && required) {
                    throw new FlowableObjectNotFoundException("No palette definition found for key = '" + definitionKey + "'", PaletteDefinition.class);
                }

            }

        } else {
            throw new FlowableIllegalArgumentException("definitionKey and definitionId are null");
        }

        return definition;
    }
}
