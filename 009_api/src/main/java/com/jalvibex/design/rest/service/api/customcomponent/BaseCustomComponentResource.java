/*
 * Shared access and lookup helpers for the custom component REST resources. Subclasses call
 * verifyFormComponentDeveloperAccess to require admin rights or the form component developer
 * authority. They then use the lookups, which scope a project to the current user's tenant and a
 * component to a resolved project, and throw when nothing matches.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentService;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;

public abstract class BaseCustomComponentResource {

    protected final CustomComponentService customComponentService;

    protected BaseCustomComponentResource(CustomComponentService customComponentService) {
        this.customComponentService = customComponentService;
    }

    /**
     * Admins pass without the authority; everyone else needs "access-formComponentDeveloper" or
     * gets a FlowableForbiddenException.
     */
    protected void verifyFormComponentDeveloperAccess() {
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        if (!securityScope.hasAdminRights() && !securityScope.hasAuthority("access-formComponentDeveloper")) {
            throw new FlowableForbiddenException("No access to form component developer resources");
        }
    }

    protected CustomComponentProject getCustomComponentProjectByKey(String projectKey) {
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();

        // The tenant filter comes from the caller's security scope, so a project key that belongs
        // to another tenant resolves to not found rather than to that project.
        CustomComponentProject customComponentProject = customComponentService.createCustomComponentProjectQuery()
            .key(projectKey)
            .tenantId(securityScope.getTenantId())
            .singleResult();
        if (customComponentProject == null) {
            throw new FlowableObjectNotFoundException("No project exists for key " + projectKey, CustomComponentProject.class);
        }

        return customComponentProject;
    }

    protected CustomComponent getCustomComponentByProjectAndKey(String projectKey, String componentKey) {
        // The project is resolved first so that the component lookup inherits the tenant
        // restriction through the project id.
        CustomComponentProject customComponentProject = getCustomComponentProjectByKey(projectKey);
        CustomComponent component = customComponentService.createCustomComponentQuery()
            .key(componentKey)
            .projectId(customComponentProject.getId())
            .singleResult();

        if (component == null) {
            // Unlike a missing project, a missing component raises a plain FlowableException
            // rather than FlowableObjectNotFoundException.
            throw new FlowableException("No component exists for key " + componentKey + " in project " + projectKey);
        }

        return component;
    }

}
