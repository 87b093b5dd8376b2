/*
 * Rejects any caller whose security scope has neither admin rights nor the plugin-management
 * authority by throwing a forbidden exception; subclasses call it before any plugin work.
 */
package com.jalvibex.design.rest.service.api.plugin;

import com.jalvibex.design.security.api.DesignSecurityScope;

import org.flowable.common.engine.api.FlowableForbiddenException;

public class BasePluginManagementResource {

    protected void validatePluginManagementAccess(DesignSecurityScope scope) {
        if (!scope.hasAdminRights() && !scope.hasAuthority("access-pluginManagement")) {
            throw new FlowableForbiddenException("No access to plugin management");
        }
    }
}
