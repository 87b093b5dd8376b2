/*
 * Lists palette definition categories for a tenant, and can also search a fallback tenant chosen
 * by the default tenant provider. The fallback is looked up only when fallback to the default
 * tenant is enabled. It is dropped when it equals the requested tenant, so the same tenant is not
 * searched twice.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetPaletteDefinitionCategoriesForTenantCmd implements Command<List<String>> {

    protected final String tenantId;

    public GetPaletteDefinitionCategoriesForTenantCmd(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public List<String> execute(CommandContext commandContext) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        engineConfiguration.getEntityManagers().getPaletteDefinitionEntityManager();

        // Stays null when fallback is disabled, so only the requested tenant is searched.
        String fallbackTenantId = null;
        if (engineConfiguration.isFallbackToDefaultTenant()) {
            // The provider is asked with the "palette" scope; for example, a requested tenant t1
            // for which the provider also returns t1 ends with a null fallback.
            fallbackTenantId = engineConfiguration.getDefaultTenantProvider().getDefaultTenant(tenantId, "palette", null);
            if (StringUtils.isNotEmpty(fallbackTenantId)) {
                if (fallbackTenantId.equals(tenantId)) {
                    // when the tenants match we don't need to search on the fallback tenant
                    fallbackTenantId = null;
                }

            } else {
                // With no fallback from the provider and no requested tenant, the fallback is set
                // to null explicitly.
                if (tenantId == null || "".equals(tenantId)) {
                    fallbackTenantId = null;
                }
            }
        }

        // Both tenant ids go to the entity manager, which merges the categories of the two.
        return CommandContextUtil.getPaletteDefinitionEntityManager(commandContext).getPaletteDefinitionCategories(tenantId, fallbackTenantId);
    }
}
