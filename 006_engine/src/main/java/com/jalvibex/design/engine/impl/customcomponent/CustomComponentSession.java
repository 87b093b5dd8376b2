/*
 * Declares per-command lookups of custom component projects and components by tenant, project id
 * or project key. The lookups are obtained as a Flowable Session, so one command context shares a
 * single instance.
 */
package com.jalvibex.design.engine.impl.customcomponent;

import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;

import java.util.Collection;

import org.flowable.common.engine.impl.interceptor.Session;

public interface CustomComponentSession extends Session {

    CustomComponentProject getCustomComponentProjectForKeyAndTenant(String key, String tenantId);

    Collection<CustomComponentProject> getCustomComponentProjectsForTenant(String tenantId);

    Collection<CustomComponent> getCustomComponentsForTenant(String tenantId);

    Collection<CustomComponent> getCustomComponentsForProjectIdAndTenant(String projectId, String tenantId);

}
