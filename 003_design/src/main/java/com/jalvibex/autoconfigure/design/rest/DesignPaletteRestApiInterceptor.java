/*
 * Restricts palette REST access to the current user's tenant, taken from the design security
 * scope. A definition or deployment fetched by id is checked after loading and refused with
 * FlowableForbiddenException on a tenant mismatch. Definition queries are narrowed to the user's
 * tenant before they run. Super admins skip the by-id checks but not the query filter.
 */
package com.jalvibex.autoconfigure.design.rest;

import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.api.repository.PaletteDefinitionQuery;
import com.jalvibex.palette.api.repository.PaletteDeployment;
import com.jalvibex.palette.rest.service.api.PaletteRestApiInterceptor;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;

public class DesignPaletteRestApiInterceptor implements PaletteRestApiInterceptor {

    @Override
    public void accessPaletteDefinitionById(PaletteDefinition paletteDefinition) {
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        
        if (!securityScope.hasSuperAdminRights()) {

            String tenantId = securityScope.getTenantId();
            // A user with a tenant may only see items of exactly that tenant. For example, tenant
            // "acme" is refused an item with tenant "other" or with no tenant.
            if (StringUtils.isNotEmpty(tenantId)) {
                if (!tenantId.equals(paletteDefinition.getTenantId())) {
                    throw new FlowableForbiddenException("Not allowed");
                }
            } else {
                // A user without a tenant may only see items that also have no tenant; a null and
                // an empty tenant id count alike on both sides.
                if (StringUtils.isNotEmpty(paletteDefinition.getTenantId())) {
                    throw new FlowableForbiddenException("Not allowed");
                }
            }
        }
    }

    @Override
    public void accessPaletteDefinitionInfoWithQuery(PaletteDefinitionQuery paletteDefinitionQuery) {
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Unlike the by-id checks, this tenant filter is applied to super admins too.
        paletteDefinitionQuery.tenantId(securityScope.getTenantId());
    }

    @Override
    public void accessPaletteDeploymentById(PaletteDeployment paletteDeployment) {
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        
        if (!securityScope.hasSuperAdminRights()) {

            String tenantId = securityScope.getTenantId();
            if (StringUtils.isNotEmpty(tenantId)) {
                if (!tenantId.equals(paletteDeployment.getTenantId())) {
                    throw new FlowableForbiddenException("Not allowed");
                }
            } else {
                if (StringUtils.isNotEmpty(paletteDeployment.getTenantId())) {
                    throw new FlowableForbiddenException("Not allowed");
                }
            }
        }
    }
}
