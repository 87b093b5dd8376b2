/*
 * Guards palette management endpoints: validatePaletteManagementAccess throws
 * FlowableForbiddenException unless the caller's scope has admin rights or the
 * access-paletteManagement authority, so either one is enough.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.jalvibex.design.security.api.DesignSecurityScope;

import org.flowable.common.engine.api.FlowableForbiddenException;

public class BasePaletteManagementResource {

   protected void validatePaletteManagementAccess(DesignSecurityScope currentUserSecurityScope) {
        if (!currentUserSecurityScope.hasAdminRights() && !currentUserSecurityScope.hasAuthority("access-paletteManagement")) {
            throw new FlowableForbiddenException("No access to palette management");
        }
    }

}
